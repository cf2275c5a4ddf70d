/*
 * Water drunk per day in ml, one MMKVStore key a date.
 */
package com.dalnoren.hulitong.util

object WaterIntakeStore {
    private const val KEY_PREFIX = "water_ml::"

    private fun mlOf(date: String): Int = MMKVStore.getLong(KEY_PREFIX + date, 0L).toInt()

    fun addWater(ml: Int) {
        val today = JsonList.dayKey()
        MMKVStore.putLong(KEY_PREFIX + today, (mlOf(today) + ml).toLong())
    }

    fun getTodayWaterMl(): Int = mlOf(JsonList.dayKey())

    /** yyyy-MM-dd → ml for the last seven days, oldest first, ending today. */
    val last7DaysMl: Map<String, Int>
        get() = JsonList.last7DayKeys().associateWith { mlOf(it) }
}
