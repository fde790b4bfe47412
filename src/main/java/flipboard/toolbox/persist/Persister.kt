package flipboard.toolbox.persist

/** Keeps objects by key across runs. */
interface Persister {
    fun put(key: String, value: Any)

    fun <T> get(key: String, type: Class<T>): T?

    fun remove(key: String)
}
