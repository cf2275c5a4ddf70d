/*
 * Gathers request settings: base URLs, header names and values, business result codes counted as
 * success, and OkHttp timeouts in seconds.
 */
package com.dalnoren.hulitong.net.api

/**
 * API 配置：Base URL、Header、超时等。
 */
object ApiConfig {

    /** 测试环境 */
    const val DEBUG_BASE_URL = "https://app.service.example/api/"
    /** 默认 Base URL */
    const val BASE_URL = "https://api.publisher.example/api/"
    /** 正式环境 */
    const val RELEASE_BASE_URL = "https://app.service.example/api/"

    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) RELEASE_BASE_URL else RELEASE_BASE_URL

    const val USER_AGENT_DEFAULT = "CareQuick/1.0 (com.kangtai.carepass; Android)"
    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_USER_AGENT = "User-Agent"
    /**
     * The trailing space means prepending this to a token gives "Bearer <token>".
     */
    const val BEARER_PREFIX = "Bearer "

    /** 业务 code：0 或 1 成功 */
    const val CODE_SUCCESS = 0
    const val CODE_SUCCESS_V2 = 1
    /** 部分接口成功时 code 为 200 */
    const val CODE_HTTP_OK = 200
    /**
     * Accepts 0, 1 or 200; a null code matches none of them and returns false.
     */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L
    /**
     * The call timeout caps the whole call, while the other three apply to each connect, read or
     * write step.
     */
    const val CALL_TIMEOUT_SECONDS = 30L
}
