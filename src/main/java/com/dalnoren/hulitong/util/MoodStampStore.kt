/*
 * Keeps one mood stamp per day in MMKVStore as two strings, the stamp key and the yyyy-MM-dd date
 * it was set on. Every read compares that stored date with today's, and toggle is built from
 * today, setToday and clearToday.
 */
package com.dalnoren.hulitong.util

import com.dalnoren.hulitong.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 心情印章：按当日日期保存，跨天自动重置。
 * 仅支持单选。
 */
object MoodStampStore {
    private const val KEY_STAMP_KEY = "mood_stamp_key"
    private const val KEY_STAMP_DATE = "mood_stamp_date"

    enum class Stamp(val key: String, val wordRes: Int) {
        CALM("calm", R.string.mood_word_settled),
        SMILE("smile", R.string.mood_word_relaxed),
        TEA("tea", R.string.mood_word_weary),
        WALK("walk", R.string.mood_word_anxious),
        WARM("warm", R.string.mood_word_gloomy),
        SUNNY("sunny", R.string.mood_word_bright);

        companion object {
            /**
             * Returns null for a null key or for any key that matches no entry.
             */
            fun from(key: String?): Stamp? = values().firstOrNull { it.key == key }
        }
    }

    /**
     * Uses the device's default time zone and locale, so the stamp rolls over at local midnight.
     */
    private fun todayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /** 返回今天记录的印章，若记录的不是今天则返回 null。 */
    fun today(): Stamp? {
        val d = MMKVStore.getString(KEY_STAMP_DATE)
        // A missing or older date yields null, and the stale values stay stored until they are
        // overwritten or cleared.
        if (d != todayKey()) return null
        return Stamp.from(MMKVStore.getString(KEY_STAMP_KEY))
    }

    fun setToday(stamp: Stamp) {
        // Date and key are always written together, so today() never pairs a new key with an old
        // date.
        MMKVStore.putString(KEY_STAMP_DATE, todayKey())
        MMKVStore.putString(KEY_STAMP_KEY, stamp.key)
    }

    fun clearToday() {
        MMKVStore.remove(KEY_STAMP_KEY)
        MMKVStore.remove(KEY_STAMP_DATE)
    }

    /** 点击切换：点击同一个则取消，点击不同的则替换。 */
    fun toggle(stamp: Stamp) {
        // Equality compares enum constants, so a stamp left over from an earlier day counts as
        // different and is set again.
        if (today() == stamp) clearToday() else setToday(stamp)
    }
}
