/*
 * Writes the app's first data once: the academy lessons from assets/lessons.json. It runs again
 * after "clear data" wiped the store.
 */
package com.dalnoren.hulitong.util

import android.content.Context

object SeedStore {

    fun seedAllIfNeeded(context: Context) {
        if (MMKVStore.getString(LessonStore.KEY_LESSONS) == null) {
            val json = context.assets.open("lessons.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            MMKVStore.putString(LessonStore.KEY_LESSONS, json)
        }
    }
}
