// Stand-in for the bridge's host, instance manager and package contracts; plain: no JS engine.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
    protected abstract fun getPackages(): List<ReactPackage>

    val reactInstanceManager: ReactInstanceManager by lazy {
        ReactInstanceManager(application, getPackages())
    }
}

class ReactInstanceManager internal constructor(
    private val application: Application,
    private val packages: List<ReactPackage>
) {
    @Volatile
    var currentReactContext: ReactContext? = null
        private set

    /** Done at once on the calling thread, despite the name; a second call keeps the first context. */
    @Synchronized
    fun createReactContextInBackground() {
        if (currentReactContext != null) return
        val context = ReactApplicationContext(application)
        context.addNativeModules(packages.flatMap { it.createNativeModules(context) })
        currentReactContext = context
    }
}
