/*
 * Forwards each call unchanged to the Retrofit service, so any HTTP or parsing error reaches the
 * caller as a thrown exception.
 */
package com.elvoria.gruvr.v11.auto.api

class ApiHelper(private val apiService: ApiService) {

    suspend fun getInitialConfig(station: String) = apiService.getInitialConfig(station)

    suspend fun getStreamNowPlaying(station: String) = apiService.getStreamNowPlaying(station)

    suspend fun getStreamOnDemand(station: String) = apiService.getStreamOnDemand(station)

    suspend fun getM3u(url: String) = apiService.getM3u(url)
}
