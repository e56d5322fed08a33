// Stand-in for the ad service's request builder and zones; plain.
package com.obleno.core.adFetcher

import com.ad.core.adFetcher.AdRequest

data class OblenoAdZone(val id: String)

class OblenoAdRequest private constructor(
    override val server: String,
    override val zones: Set<OblenoAdZone>
) : AdRequest {
    enum class HttpProtocol { HTTP, HTTPS }

    class Builder {
        private var server = ""
        private var zones: Set<OblenoAdZone> = emptySet()

        fun withServer(server: String) = apply { this.server = server }
        fun withZones(zones: Set<OblenoAdZone>) = apply { this.zones = zones.toSet() }

        /** Hands the request to the block at once, on the calling thread. */
        fun build(completion: (OblenoAdRequest) -> Unit) {
            completion(OblenoAdRequest(server, zones))
        }
    }

    override fun toString() = "OblenoAdRequest(server=$server, zones=$zones)"
}
