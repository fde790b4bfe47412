package app.di

/** Gives the display name of a service id, or null when no config service has that id. */
interface ServiceNameResolver {
    fun resolve(serviceId: String): String?
}
