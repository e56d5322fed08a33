/*
 * Exposes OblenoModule to React Native, creating a new module for each React context that asks for
 * the package's modules.
 */
package com.reactlibrary

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class OblenoPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(OblenoModule(reactContext))
  }
}
