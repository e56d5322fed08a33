// Stand-in for the ad SDK's request and connection; plain, it reaches no ad server.
package com.ad.core.adFetcher

import com.ad.core.adManager.AdManager
import com.ad.core.adManager.DefaultAdManager
import com.obleno.core.adFetcher.OblenoAdZone

interface AdRequest {
    val server: String
    val zones: Set<OblenoAdZone>
}

class AdRequestConnection(val request: AdRequest) {
    /** Answers at once on the calling thread. */
    fun requestAds(completion: (AdManager?, Error?) -> Unit) {
        val server = request.server
        if (server.isEmpty() || server == "null") {
            completion(null, Error("no server"))
            return
        }
        // No ad server runs here, so a well-formed request finds no ads.
        completion(DefaultAdManager(emptyList()), null)
    }
}
