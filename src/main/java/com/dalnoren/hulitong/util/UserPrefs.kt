/*
 * The signed-in account: access token, nickname and phone, kept in MMKVStore. Logging in stores
 * them (LoginActivity); clear removes them all.
 */
package com.dalnoren.hulitong.util

object UserPrefs {
    private const val KEY_TOKEN = "user_access_token"
    private const val KEY_NICKNAME = "user_nickname"
    private const val KEY_PHONE = "user_phone"

    var nickname: String
        get() = MMKVStore.getString(KEY_NICKNAME, "")
        set(value) = MMKVStore.putString(KEY_NICKNAME, value)

    var userPhone: String
        get() = MMKVStore.getString(KEY_PHONE, "")
        set(value) = MMKVStore.putString(KEY_PHONE, value)

    fun getAccessToken(): String? = MMKVStore.getString(KEY_TOKEN)

    fun saveLogin(token: String, phone: String, nickname: String) {
        MMKVStore.putString(KEY_TOKEN, token)
        userPhone = phone
        this.nickname = nickname
    }

    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    /** 13812345678 → 138****5678; a number shorter than 7 digits is shown as it is. */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)

    fun clear() {
        MMKVStore.remove(KEY_TOKEN)
        MMKVStore.remove(KEY_NICKNAME)
        MMKVStore.remove(KEY_PHONE)
    }
}
