/*
 * Diet, pain and sleep records, each a JSON list in MMKVStore, newest first.
 */
package com.dalnoren.hulitong.util

object DietStore {
    private const val KEY_DIET = "diet_records"
    private const val KEY_PAIN = "pain_records"
    private const val KEY_SLEEP = "sleep_records"

    data class DietRecord(
        val meal: String,
        val appetite: String,
        val content: String,
        val waterMl: Int = 0,
        val createdAt: Long = System.currentTimeMillis(),
    )

    /** level runs 0..10. */
    data class PainRecord(val part: String, val level: Int, val createdAt: Long = System.currentTimeMillis())

    data class SleepRecord(val quality: String, val hours: Float, val createdAt: Long = System.currentTimeMillis())

    /** One line of the recent list, whatever its kind. */
    data class RecentRecord(val title: String, val subtitle: String, val createdAt: Long)

    fun addDietRecord(record: DietRecord) = JsonList.prepend(KEY_DIET, record)

    fun addPainRecord(record: PainRecord) = JsonList.prepend(KEY_PAIN, record)

    fun addSleepRecord(record: SleepRecord) = JsonList.prepend(KEY_SLEEP, record)

    fun getAllDietRecords(): List<DietRecord> = JsonList.load(KEY_DIET)

    fun getAllPainRecords(): List<PainRecord> = JsonList.load(KEY_PAIN)

    private fun getAllSleepRecords(): List<SleepRecord> = JsonList.load(KEY_SLEEP)

    /** The newest n records of the three kinds together. */
    fun getRecentRecords(n: Int): List<RecentRecord> {
        val diet = getAllDietRecords().map {
            val water = if (it.waterMl > 0) " · 饮水${it.waterMl}ml" else ""
            RecentRecord("饮食 · ${it.meal}", "食欲${it.appetite} · ${it.content}$water", it.createdAt)
        }
        val pain = getAllPainRecords().map { RecentRecord("疼痛 · ${it.part}", "程度 ${it.level}/10", it.createdAt) }
        val sleep = getAllSleepRecords().map { RecentRecord("睡眠 · ${it.quality}", "时长 ${it.hours} 小时", it.createdAt) }
        return (diet + pain + sleep).sortedByDescending { it.createdAt }.take(n)
    }
}
