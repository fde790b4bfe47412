package selecturl

/** Gives the address of the web page that composes a post for a service. */
fun interface ComposeUrlProvider {
    fun compose(serviceId: String): String
}
