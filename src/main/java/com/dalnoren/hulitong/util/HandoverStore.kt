/*
 * Shift handover notes (caregiver, key points, follow-up), newest first.
 */
package com.dalnoren.hulitong.util

object HandoverStore {
    private const val KEY = "handover_records"

    data class HandoverRecord(
        val caregiverName: String,
        val keyPoints: String,
        val followup: String = "",
        val createdAt: Long = System.currentTimeMillis(),
    )

    fun getAllRecords(): List<HandoverRecord> = JsonList.load(KEY)

    fun addRecord(record: HandoverRecord) = JsonList.prepend(KEY, record)
}
