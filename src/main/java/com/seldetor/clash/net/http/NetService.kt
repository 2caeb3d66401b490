/*
 * Builds Retrofit services for the HttpApi calls. All of them share one OkHttpClient whose
 * interceptor adds the stored token header to each request. The base host is chosen per call.
 */
package com.seldetor.clash.net.http

import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit services against a host: the stored current_host unless another is given. Every
 * request carries the stored token.
 */
class NetService private constructor() {
    companion object {
        const val DEFAULT_HOST = "https://api.service.example"

        /**
         * A single instance is made lazily on first use, so every service shares one client and
         * its connection pool.
         */
        val instances by lazy { NetService() }
    }

    /**
     * Shared by every service that createHttps builds. Connects time out after 15 seconds and
     * reads after 30.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val token = MMKV.defaultMMKV().decodeString("token", "")!!
            // The token is read for every request, so a token stored after login applies to the
            // next call without rebuilding the client.
            chain.proceed(chain.request().newBuilder().header("token", token).build())
        }
        .build()

    fun <T> createHttps(
        api: Class<T>,
        host: String = MMKV.defaultMMKV().decodeString("current_host", DEFAULT_HOST)!!
    ): T = Retrofit.Builder()
        .baseUrl(host.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(api)
}
