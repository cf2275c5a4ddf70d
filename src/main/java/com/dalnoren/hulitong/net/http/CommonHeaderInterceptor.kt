/*
 * Adds a fixed User-Agent header to every outgoing request, plus an Authorization bearer header
 * when a stored access token exists.
 */
package com.dalnoren.hulitong.net.http

import com.dalnoren.hulitong.net.api.ApiConfig
import com.dalnoren.hulitong.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 公共请求头：User-Agent、Authorization。
 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request()
            .newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
        // A null or empty token adds no Authorization header; header() replaces any value already
        // set under that name.
        UserPrefs.getAccessToken()?.takeIf { it.isNotEmpty() }?.let { token ->
            builder.header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + token)
        }
        return chain.proceed(builder.build())
    }
}
