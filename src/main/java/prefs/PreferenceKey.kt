/*
 * Every factory and extension function here builds a Value on one preferences key; they differ
 * only in name and in how the type and default are fixed. The default does two jobs: it is
 * returned for an absent key, and its runtime type picks how get reads the key. An Int, Long,
 * Boolean or Float default uses the typed getter; any other default, null included, reads the raw
 * entry from all. set picks the editor call from the value's runtime type. getString and
 * getStringSet read directly, with no delegate.
 */
package prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates over one key of a SharedPreferences file. Reading gives the stored value, or
 * the default when the key is not stored; writing stores the value, and writing null removes the key.
 */
object PreferenceKey {
    const val create_flip_magazine_sort_type = "create_flip_magazine_sort_type"

    /**
     * Keeps no cached value, so every read and write goes to the preferences, and changes made
     * elsewhere to the same file show up on the next read.
     */
    class Value<T>(private val preferences: SharedPreferences, private val key: String, private val default: T) :
        ReadWriteProperty<Any?, T> {

        @Suppress("UNCHECKED_CAST")
        fun get(): T {
            // Needed for non-primitive defaults. Example: Value(prefs, "k", "x") with "k" absent
            // returns "x" here, whereas all["k"] would give null.
            if (!preferences.contains(key)) return default
            // A key stored as a different type fails here; for example, getInt on a stored String
            // throws ClassCastException. The unchecked cast to T is only checked where the caller
            // uses the result.
            return when (default) {
                is Int -> preferences.getInt(key, default)
                is Long -> preferences.getLong(key, default)
                is Boolean -> preferences.getBoolean(key, default)
                is Float -> preferences.getFloat(key, default)
                else -> preferences.all[key]
            } as T
        }

        @Suppress("UNCHECKED_CAST")
        fun set(value: T) {
            val editor = preferences.edit()
            // SharedPreferences stores only Int, Long, Boolean, Float, String and string sets; any
            // other type throws before anything is written.
            when (value) {
                // Removing the key makes the next get return the default again. Example: after
                // set(null) on a Value<String?>, contains is false and get returns null.
                null -> editor.remove(key)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
                else -> throw IllegalArgumentException("Can't store ${value!!::class.java.name} under $key")
            }
            // One editor per write. apply() commits in memory at once, writes to disk later and
            // reports no result.
            editor.apply()
        }

        /**
         * Neither thisRef nor property is read, so one Value can back any property.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = get()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = set(value)
    }

    /** This object; some callers reach the factories through it. */
    @JvmStatic
    val factory: PreferenceKey
        get() = this

    /**
     * T comes from the default. Example: create(prefs, key, 0L) reads with getLong and writes with
     * putLong.
     */
    @JvmStatic
    fun <T> create(preferences: SharedPreferences, key: String, default: T): Value<T> = Value(preferences, key, default)

    /**
     * With a null default, reads go through the raw entry and return whatever type is stored, cast
     * to T unchecked.
     */
    @JvmStatic
    fun <T> createFactory(preferences: SharedPreferences, key: String): Value<T?> = Value(preferences, key, null)

    /**
     * The typed factories fix T for Java callers. Each alias below returns the same Value as the
     * factory it calls.
     */
    @JvmStatic
    fun intPreference(preferences: SharedPreferences, key: String, default: Int): Value<Int> = Value(preferences, key, default)

    @JvmStatic
    fun intValue(preferences: SharedPreferences, key: String, default: Int): Value<Int> = intPreference(preferences, key, default)

    @JvmStatic
    fun longPreference(preferences: SharedPreferences, key: String, default: Long): Value<Long> = Value(preferences, key, default)

    @JvmStatic
    fun longPref(preferences: SharedPreferences, key: String, default: Long): Value<Long> = longPreference(preferences, key, default)

    @JvmStatic
    fun booleanPreference(preferences: SharedPreferences, key: String, default: Boolean): Value<Boolean> =
        Value(preferences, key, default)

    @JvmStatic
    fun booleanKey(preferences: SharedPreferences, key: String, default: Boolean): Value<Boolean> =
        booleanPreference(preferences, key, default)

    @JvmStatic
    fun booleanValue(preferences: SharedPreferences, key: String, default: Boolean): Value<Boolean> =
        booleanPreference(preferences, key, default)

    @JvmStatic
    fun booleanPref(preferences: SharedPreferences, key: String, default: Boolean): Value<Boolean> =
        booleanPreference(preferences, key, default)

    /**
     * String and string-set keys take no default, so an absent key reads as null.
     */
    @JvmStatic
    fun stringValue(preferences: SharedPreferences, key: String): Value<String?> = Value(preferences, key, null)

    @JvmStatic
    fun string(preferences: SharedPreferences, key: String): Value<String?> = stringValue(preferences, key)

    @JvmStatic
    fun stringPref(preferences: SharedPreferences, key: String): Value<String?> = stringValue(preferences, key)

    @JvmStatic
    fun stringSet(preferences: SharedPreferences, key: String): Value<Set<String>?> = Value(preferences, key, null)

    @JvmStatic
    fun stringSetPref(preferences: SharedPreferences, key: String): Value<Set<String>?> = stringSet(preferences, key)

    @JvmName("preferenceOf")
    fun SharedPreferences.preference(key: String): Value<String?> = stringValue(this, key)

    @JvmName("basicPreferenceOf")
    fun SharedPreferences.basicPreference(key: String): Value<String?> = stringValue(this, key)

    @JvmName("stringOf")
    fun SharedPreferences.string(key: String): Value<String?> = stringValue(this, key)

    @JvmName("stringSetOf")
    fun SharedPreferences.stringSet(key: String): Value<Set<String>?> = stringSet(this, key)

    /** The string stored under [key], or null. */
    @JvmStatic
    fun getString(preferences: SharedPreferences, key: String): String? = preferences.getString(key, null)

    /** The string set stored under [key], or null. */
    @JvmStatic
    fun getStringSet(preferences: SharedPreferences, key: String): Set<String>? = preferences.getStringSet(key, null)
}
