/*
 * Builds one Retrofit client that logs full request and response bodies and uses 60-second
 * connect, read and write timeouts, then exposes the ApiService created from it. The base URL
 * comes from the "gruvr.api.url" system property, or a fixed default when that property is unset.
 */
package com.elvoria.gruvr.v11.auto.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitBuilder {

    private fun getRetrofit(): Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        val okHttpClient = OkHttpClient.Builder()
        okHttpClient.addInterceptor(loggingInterceptor)
        okHttpClient.connectTimeout(60, TimeUnit.SECONDS)
        okHttpClient.readTimeout(60, TimeUnit.SECONDS)
        okHttpClient.writeTimeout(60, TimeUnit.SECONDS)

        return Retrofit.Builder()
                .baseUrl(System.getProperty("gruvr.api.url", "https://api.service.example/v3/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient.build())
                .build()
    }

    /**
     * This is created once, when the object is first used, so later changes to the system property
     * do not affect it.
     */
    val apiService: ApiService = getRetrofit().create(ApiService::class.java)
}
