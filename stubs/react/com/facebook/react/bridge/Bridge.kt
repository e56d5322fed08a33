// Stand-in for the JS bridge's Java side (maps, callbacks, contexts, modules); plain: no JS runs.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

interface ReadableMap {
    fun getString(key: String): String?
    fun getMap(key: String): ReadableMap?
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putMap(key: String, value: ReadableMap?)
    fun putBoolean(key: String, value: Boolean)
}

/** The one map behind both interfaces. */
class ArgumentsMap : WritableMap {
    private val entries = LinkedHashMap<String, Any?>()

    /**
     * A value of another type gives null here, where React Native's maps throw.
     */
    override fun getString(key: String) = synchronized(entries) { entries[key] as? String }
    override fun getMap(key: String) = synchronized(entries) { entries[key] as? ReadableMap }
    override fun putString(key: String, value: String?) = put(key, value)
    override fun putMap(key: String, value: ReadableMap?) = put(key, value)
    override fun putBoolean(key: String, value: Boolean) = put(key, value)

    private fun put(key: String, value: Any?) {
        synchronized(entries) { entries[key] = value }
    }

    override fun toString() = synchronized(entries) { entries.toString() }
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = ArgumentsMap()
}

fun interface Callback {
    fun invoke(vararg args: Any?)
}

interface NativeModule {
    fun getName(): String
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/** Records what would go to JS, in order, in [emittedEvents]; holds the native modules. */
open class ReactContext(base: Context) : ContextWrapper(base) {
    private val events = ArrayList<Pair<String, Any?>>()
    private val modules = CopyOnWriteArrayList<NativeModule>()

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            synchronized(events) { events.add(eventName to data) }
        }
    }

    /** A snapshot of the events emitted so far; safe to read from any thread. */
    val emittedEvents: List<Pair<String, Any?>>
        get() = synchronized(events) { events.toList() }

    /**
     * Only the device event emitter is available here, and any other interface throws, whereas
     * React Native hands back a proxy for each registered JS module.
     */
    fun <T : Any> getJSModule(jsInterface: Class<T>): T {
        require(jsInterface.isInstance(emitter)) { "no JS module ${jsInterface.name}" }
        return jsInterface.cast(emitter)
    }

    fun <T : NativeModule> getNativeModule(moduleInterface: Class<T>): T? =
        modules.firstOrNull { moduleInterface.isInstance(it) }?.let { moduleInterface.cast(it) }

    internal fun addNativeModules(list: List<NativeModule>) {
        modules.addAll(list)
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context)

abstract class ReactContextBaseJavaModule(
    protected val reactApplicationContext: ReactApplicationContext
) : NativeModule

object UiThreadUtil {
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
