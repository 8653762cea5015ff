/*
 * Stand-in for the Expo modules core host (no Maven artifact exists): Module, the ModuleDefinition
 * DSL, and the host's part: calling functions by name, lifecycle hooks, events to a listener.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import com.facebook.react.bridge.Arguments
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

abstract class Module {
    lateinit var appContext: AppContext
    var eventListener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = eventListener(name, body)
}

class ModuleDefinitionData {
    var onCreate = {}
    var onDestroy = {}
    var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
    val functions = mutableMapOf<String, (List<Any?>, Promise) -> Any?>()

    fun callAsync(name: String, vararg args: Any?) = HostPromise().also { promise ->
        try {
            functions.getValue(name)(args.toList(), promise)
        } catch (e: Exception) {
            promise.reject("ERR_FUNCTION_CALL", e.message, e)
        }
    }

    fun callSync(name: String, vararg args: Any?) = functions.getValue(name)(args.toList(), HostPromise())
}

class ModuleDefinitionBuilder {
    val data = ModuleDefinitionData()

    /**
     * Name and Events do nothing here, while in Expo Name sets the module's JavaScript name and
     * Events declares the events it may send.
     */
    fun Name(name: String) {}
    fun Events(vararg names: String) {}
    fun OnCreate(body: () -> Unit) { data.onCreate = body }
    fun OnDestroy(body: () -> Unit) { data.onDestroy = body }
    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { data.onActivityResult = body }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        data.functions[name] = { _, promise -> body(promise) }
    }

    inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0, Promise) -> Unit) {
        data.functions[name] = { args, promise -> body(fromJavaScript(args[0], P0::class.java) as P0, promise) }
    }

    inline fun <reified P0> Function(name: String, noinline body: (P0) -> Any?) {
        data.functions[name] = { args, _ -> body(fromJavaScript(args[0], P0::class.java) as P0) }
    }

    /**
     * Only maps are converted here, with no type checks, while Expo converts each argument to its
     * parameter type.
     */
    fun fromJavaScript(value: Any?, type: Class<*>): Any? {
        if (value !is Map<*, *>) return value
        if (!Record::class.java.isAssignableFrom(type)) return Arguments.makeNativeMap(value)
        val record = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }) {
            field.isAccessible = true
            field.set(record, value[field.name])
        }
        return record
    }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).data
