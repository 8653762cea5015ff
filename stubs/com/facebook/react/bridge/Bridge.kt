/*
 * Stand-in for React Native's bridge values (react-android's native maps need native libraries):
 * maps, arrays and dynamic values over plain Kotlin maps and lists. Like the native map, a
 * getter other than getDynamic throws on a missing key.
 */
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

private fun typeOf(value: Any?) = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is Map<*, *>, is ReadableMap -> ReadableType.Map
    else -> ReadableType.Array
}

private fun asMap(value: Any?): ReadableMap? = if (value is Map<*, *>) Arguments.makeNativeMap(value) else value as ReadableMap?

private fun asArray(value: Any?): ReadableArray? = if (value is List<*>) JavaOnlyArray(value) else value as ReadableArray?

interface Dynamic {
    val isNull: Boolean
    val type: ReadableType
    fun asString(): String?
    fun asMap(): ReadableMap?
}

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun isNull(name: String): Boolean
    fun getType(name: String): ReadableType
    fun getBoolean(name: String): Boolean
    fun getInt(name: String): Int
    fun getString(name: String): String?
    fun getMap(name: String): ReadableMap?
    fun getArray(name: String): ReadableArray?
    fun getDynamic(name: String): Dynamic
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putDouble(key: String, value: Double)
    fun putBoolean(key: String, value: Boolean)
    fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
    fun size(): Int
    fun getType(index: Int): ReadableType
    fun getString(index: Int): String?
    fun getMap(index: Int): ReadableMap?
}

data class JavaOnlyMap(private val values: MutableMap<String, Any?> = linkedMapOf()) : WritableMap {
    private fun value(name: String) = if (values.containsKey(name)) values[name] else throw NoSuchElementException(name)

    override fun hasKey(name: String) = values.containsKey(name)
    override fun isNull(name: String) = values[name] == null
    override fun getType(name: String) = typeOf(values[name])
    override fun getBoolean(name: String) = value(name) as Boolean
    override fun getInt(name: String) = (value(name) as Number).toInt()
    override fun getString(name: String) = value(name) as String?
    override fun getMap(name: String) = asMap(value(name))
    override fun getArray(name: String) = asArray(value(name))
    override fun getDynamic(name: String): Dynamic = DynamicValue(values[name])
    override fun toHashMap() = HashMap(values.mapValues { (_, v) -> if (v is ReadableMap) v.toHashMap() else v })
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
}

data class JavaOnlyArray(private val values: List<Any?>) : ReadableArray {
    override fun size() = values.size
    override fun getType(index: Int) = typeOf(values[index])
    override fun getString(index: Int) = values[index] as String?
    override fun getMap(index: Int) = asMap(values[index])
}

private class DynamicValue(private val value: Any?) : Dynamic {
    override val isNull get() = value == null
    override val type get() = typeOf(value)
    override fun asString() = value as String?
    override fun asMap() = asMap(value)
}

object Arguments {
    fun createMap(): WritableMap = JavaOnlyMap()

    /**
     * Nested maps and lists stay plain Kotlin values here and are wrapped only when read through
     * getMap or getArray, unlike React Native, whose makeNativeMap converts them into native maps
     * and arrays at once.
     */
    fun makeNativeMap(map: Map<*, *>): WritableMap = JavaOnlyMap(map.entries.associateTo(linkedMapOf()) { (k, v) -> k as String to v })
}
