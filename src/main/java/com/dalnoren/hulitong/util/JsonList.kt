/*
 * Reads and writes a list of records kept in MMKVStore as one Gson JSON array; a missing key or
 * unreadable JSON reads as an empty list. The record stores below share it.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object JsonList {
    val gson = Gson()

    inline fun <reified T> load(key: String): List<T> = try {
        gson.fromJson<List<T>>(MMKVStore.getString(key, "[]"), object : TypeToken<List<T>>() {}.type)
            ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    fun <T> save(key: String, list: List<T>) {
        MMKVStore.putString(key, gson.toJson(list))
    }

    /** Puts the record first, so every list reads newest first. */
    inline fun <reified T> prepend(key: String, item: T) {
        save(key, listOf(item) + load<T>(key))
    }

    fun newId(): String = java.util.UUID.randomUUID().toString()

    fun dayKey(time: Long = System.currentTimeMillis()): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(time))

    /** The last seven day keys, oldest first, ending today. */
    fun last7DayKeys(): List<String> = (6 downTo 0).map { dayKey(System.currentTimeMillis() - it * 86_400_000L) }
}
