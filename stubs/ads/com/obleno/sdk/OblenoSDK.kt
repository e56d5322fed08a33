// Stand-in for the ad service's SDK entry point; plain: it only keeps what it is given.
package com.obleno.sdk

import android.content.Context
import com.obleno.core.streaming.AfrConfig

object OblenoSDK {
    @Volatile
    var context: Context? = null
        private set
    @Volatile
    var afrConfig: AfrConfig? = null
        private set

    fun initialize(context: Context) {
        this.context = context
    }

    fun setAfrConfig(afrConfig: AfrConfig) {
        this.afrConfig = afrConfig
    }

    fun cleanup() {
        context = null
        afrConfig = null
    }
}
