// Stand-in for the ad service's SDK entry point; plain: it only keeps what it is given.
package com.obleno.sdk

import android.content.Context
import com.obleno.core.streaming.AfrConfig

object OblenoSDK {
    @Volatile private var appContext: Context? = null
    @Volatile private var config: AfrConfig? = null

    val context: Context? get() = appContext
    val afrConfig: AfrConfig? get() = config

    fun initialize(context: Context) {
        appContext = context
    }

    fun setAfrConfig(afrConfig: AfrConfig) {
        config = afrConfig
    }

    fun cleanup() {
        appContext = null
        config = null
    }
}
