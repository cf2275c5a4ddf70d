/*
 * Logs each request and response (lines, headers and bodies) to Logcat under the tag "HttpLogger",
 * through OkHttp's logging interceptor.
 */
package com.dalnoren.hulitong.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class HttpLogger : Interceptor {

    private val delegate = HttpLoggingInterceptor { message -> Log.d(TAG, message) }
        .apply { level = HttpLoggingInterceptor.Level.BODY }

    override fun intercept(chain: Interceptor.Chain): Response = delegate.intercept(chain)

    private companion object {
        const val TAG = "HttpLogger"
    }
}
