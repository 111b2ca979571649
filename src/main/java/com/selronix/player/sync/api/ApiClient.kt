/*
 * Lazily builds one shared Retrofit PlayTVApi on an OkHttp client whose circuit breaker sees each
 * call before the logging interceptor does.
 */
package com.selronix.player.sync.api

import com.selronix.player.util.SslHelper
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * This single breaker keeps failure counts per URL path for every call sent through this
     * client.
     */
    private val circuitBreaker = CircuitBreaker()

    /**
     * Built on first use; application interceptors run in the order they were added.
     */
    private val client: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        SslHelper.defaultBuilder()
            .addInterceptor(circuitBreaker)   // outer: runs before logging
            .addInterceptor(logging)           // inner: logs actual request/response
            .build()
    }

    val api: PlayTVApi by lazy {
        // Retrofit requires the base URL returned by ServerConfig.url to end with a slash.
        Retrofit.Builder()
            .baseUrl(ServerConfig.url("https://connect.service.example/apiv2/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlayTVApi::class.java)
    }
}
