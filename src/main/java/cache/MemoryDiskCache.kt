package cache

import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap

/**
 * An in-memory map in front of a [DiskCache]: writes go to both, reads are answered from memory
 * and fall back to the disk, keeping what the disk gave in memory.
 */
class MemoryDiskCache(private val disk: DiskCache) {
    private val memory = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, type: Class<T>): T? =
        memory[key] as T? ?: disk.get(key, type)?.also { memory[key] = it }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, type: TypeToken<T>): T? =
        memory[key] as T? ?: disk.get(key, type)?.also { memory[key] = it }

    fun put(key: String, value: Any?) {
        if (value == null) memory.remove(key) else memory[key] = value
        disk.put(key, value)
    }

    fun remove(key: String) {
        memory.remove(key)
        disk.remove(key)
    }

    fun clear() {
        memory.clear()
        disk.clear()
    }

    /** The entries held in memory (what was put or read since the start). */
    val all: Map<String, Any>
        get() = HashMap(memory)
}
