/*
 * Declares the station endpoints for Retrofit: each suspend function performs one GET and decodes
 * the JSON body into its model type.
 */
package com.elvoria.gruvr.v11.auto.api

import com.elvoria.gruvr.v11.auto.model.NowPlayingFeed
import com.elvoria.gruvr.v11.auto.model.OnDemandStreams
import com.elvoria.gruvr.v11.auto.model.config.InitialConfig
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Paths are relative, so they resolve under the base URL that RetrofitBuilder sets.
 */
interface ApiService {

    /**
     * The station fills the path segment, so "whqt" asks for config/whqt under the base URL.
     */
    @GET("config/{station}")
    suspend fun getInitialConfig(@Path("station") station: String): InitialConfig

    @GET("nowplaying/{station}")
    suspend fun getStreamNowPlaying(@Path("station") station: String): NowPlayingFeed

    @GET("ondemand/{station}")
    suspend fun getStreamOnDemand(@Path("station") station: String): OnDemandStreams

    /**
     * Takes a full URL that replaces the base, and returns the raw body so MainRepository can
     * parse the playlist text.
     */
    @GET
    suspend fun getM3u(@Url url: String): ResponseBody
}
