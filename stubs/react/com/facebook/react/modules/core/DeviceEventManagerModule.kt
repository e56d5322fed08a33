// Stand-in for the bridge's device event module; plain.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
