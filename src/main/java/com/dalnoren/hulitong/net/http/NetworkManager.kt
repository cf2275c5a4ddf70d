/*
 * Builds one shared OkHttp client, Retrofit instance and lenient Gson on the first init, then
 * hands out Retrofit services and the Gson. init must run before createService or gson; otherwise
 * check throws IllegalStateException.
 */
package com.dalnoren.hulitong.net.http

import android.content.Context
import com.dalnoren.hulitong.net.api.ApiConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络管理：单例，提供 OkHttpClient、Retrofit、Gson 及按需创建的 Service。
 */
object NetworkManager {

    /**
     * Volatile, so a thread reading the flag outside the synchronized init sees it true only after
     * the fields above are assigned.
     */
    @Volatile
    private var initialized = false
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var gson: Gson

    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = ApiConfig.BASE_URL,
        enableLog: Boolean = true
    ) {
        // Later calls return here, so a different baseUrl or enableLog passed after the first call
        // is ignored.
        if (initialized) return
        gson = GsonBuilder().setLenient().create()
        val interceptors = mutableListOf<Interceptor>()
        // HttpLogger is added ahead of CommonHeaderInterceptor, so it runs first and passes the
        // request on to it.
        if (enableLog) interceptors.add(HttpLogger())
        interceptors.add(CommonHeaderInterceptor())
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        initialized = true
    }

    fun <T : Any> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    inline fun <reified T : Any> createService(): T = createService(T::class.java)

    @Synchronized
    fun resetForTest() {
        // Only clears the flag; the next init then rebuilds the client, Retrofit and Gson.
        initialized = false
    }

    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
