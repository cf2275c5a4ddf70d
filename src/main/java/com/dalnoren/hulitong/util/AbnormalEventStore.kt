/*
 * Persists abnormal-event records as one JSON array under a single MMKVStore key, converting with
 * Gson. Every change reads the whole list, edits a mutable copy and writes the whole list back.
 * New records go to the front, so the list runs newest first. Status text is stored exactly as
 * passed in and is mapped onto the three constants by normalizeStatus only when pending records
 * are counted.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 异常事件记录存储
 * 状态三项：待处置、跟踪中、已闭环
 */
object AbnormalEventStore {
    private const val KEY_ABNORMAL_LIST = "abnormal_event_list"

    const val STATUS_OPEN = "待处置"
    const val STATUS_FOLLOWING = "跟踪中"
    const val STATUS_RESOLVED = "已闭环"

    /** 将各种状态名统一为三种状态，未知状态按待处置处理 */
    fun normalizeStatus(raw: String): String = when (raw) {
        // Each constant also accepts one alias; for example "需跟进" becomes STATUS_FOLLOWING. Any
        // other text falls through to STATUS_OPEN.
        STATUS_OPEN, "关注" -> STATUS_OPEN
        STATUS_FOLLOWING, "需跟进" -> STATUS_FOLLOWING
        STATUS_RESOLVED, "已处理" -> STATUS_RESOLVED
        else -> STATUS_OPEN
    }

    /**
     * id and createdAt are filled at construction, so a new record gets a random UUID and the
     * current time unless the caller supplies them.
     */
    data class AbnormalEventRecord(
        val id: String = UUID.randomUUID().toString(),
        val type: String,
        val status: String,         // 待处置、跟踪中、已闭环
        val desc: String,           // 事件描述
        val followup: String = "",   // 跟进记录
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllRecords(): List<AbnormalEventRecord> {
        val json = MMKVStore.getString(KEY_ABNORMAL_LIST, "[]")
        return try {
            val type = object : TypeToken<List<AbnormalEventRecord>>() {}.type
            // Stored text that isn't valid JSON makes fromJson throw, and the catch returns an
            // empty list. A stored JSON null returns null, which the elvis also turns into an
            // empty list.
            Gson().fromJson<List<AbnormalEventRecord>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<AbnormalEventRecord>) {
        MMKVStore.putString(KEY_ABNORMAL_LIST, Gson().toJson(list))
    }

    /** 新增异常记录 */
    fun addRecord(record: AbnormalEventRecord) {
        val list = getAllRecords().toMutableList()
        // Index 0 keeps the newest record at the front.
        list.add(0, record)
        saveList(list)
    }

    /** 删除记录 */
    fun deleteRecord(id: String) {
        val list = getAllRecords().toMutableList()
        // Removes every record with this id. An unknown id leaves the list unchanged, but it is
        // still written back.
        list.removeAll { it.id == id }
        saveList(list)
    }

    /** 更新状态与跟进记录；newFollowup 为空时保留原跟进记录 */
    fun updateRecordStatusAndFollowup(id: String, newStatus: String, newFollowup: String? = null) {
        val list = getAllRecords().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // For an unknown id, the method returns without writing anything.
        if (idx < 0) return
        val old = list[idx]
        list[idx] = old.copy(
            status = newStatus,
            followup = newFollowup ?: old.followup
        )
        saveList(list)
    }

    fun getCount(): Int = getAllRecords().size

    /**
     * Counts records that are open or following after normalization. For example, the statuses 关注,
     * 需跟进 and 已处理 give a count of 2.
     */
    fun getPendingCount(): Int = getAllRecords().count {
        val s = normalizeStatus(it.status)
        s == STATUS_OPEN || s == STATUS_FOLLOWING
    }

    private fun getDateString(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))
}
