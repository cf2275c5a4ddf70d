/*
 * Blood pressure and glucose readings, newest first, kept in MMKVStore as one JSON list.
 */
package com.dalnoren.hulitong.util

object VitalsStore {
    private const val KEY = "vitals_records"

    /** type is "bp" (systolic/diastolic) or "glucose" (mmol/L). */
    data class VitalItem(
        val id: String = JsonList.newId(),
        val type: String,
        val systolic: Int? = null,
        val diastolic: Int? = null,
        val glucose: Float? = null,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis(),
    )

    fun addVital(item: VitalItem) = JsonList.prepend(KEY, item)

    fun getAllVitals(): List<VitalItem> = JsonList.load<VitalItem>(KEY).sortedByDescending { it.createdAt }

    fun getHistoryByType(type: String): List<VitalItem> = getAllVitals().filter { it.type == type }

    /** Each of the last seven days, oldest first, with that day's latest reading or null. */
    fun getLast7DaysByType(type: String): Map<String, VitalItem?> {
        val byDay = getHistoryByType(type).groupBy { JsonList.dayKey(it.createdAt) }
        return JsonList.last7DayKeys().associateWith { byDay[it]?.first() }
    }

    fun delete(id: String) = JsonList.save(KEY, getAllVitals().filterNot { it.id == id })
}
