/*
 * Caregiver shifts (date, day or night shift, caregiver, note), sorted by date.
 */
package com.dalnoren.hulitong.util

/**
 * Holds the caregiver shifts as one JSON list under this key.
 */
object ScheduleStore {
    private const val KEY = "schedule_records"

    data class ScheduleItem(
        val id: String = JsonList.newId(),
        val date: String,
        val shift: String,
        val caregiverName: String,
        val note: String = "",
    )

    /**
     * Sorts the date text lexicographically, which is calendar order only for zero-padded
     * yyyy-MM-dd; sortedBy is stable for equal dates.
     */
    fun getAllSchedules(): List<ScheduleItem> = JsonList.load<ScheduleItem>(KEY).sortedBy { it.date }

    /**
     * Saves the sorted list with the new item at its end; the next read re-sorts it.
     */
    fun addSchedule(item: ScheduleItem) = JsonList.save(KEY, getAllSchedules() + item)

    fun deleteSchedule(id: String) = JsonList.save(KEY, getAllSchedules().filterNot { it.id == id })
}
