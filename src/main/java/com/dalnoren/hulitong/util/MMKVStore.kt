/*
 * The app's one key-value store: thin typed reads and writes over the default MMKV instance, with
 * a default for every read of a missing key.
 */
package com.dalnoren.hulitong.util

import com.tencent.mmkv.MMKV

object MMKVStore {

    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun getString(key: String): String? = kv.decodeString(key, null)

    fun getString(key: String, defaultValue: String): String = kv.decodeString(key, defaultValue) ?: defaultValue

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    fun getLong(key: String, defaultValue: Long): Long = kv.decodeLong(key, defaultValue)

    fun putLong(key: String, value: Long) {
        kv.encode(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = kv.decodeBool(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        kv.encode(key, value)
    }

    fun remove(key: String) {
        kv.removeValueForKey(key)
    }

    fun clear() {
        kv.clearAll()
    }
}
