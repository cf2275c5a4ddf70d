/*
 * Keeps each care flow's checked items and note per day, saved as Gson JSON in MMKVStore under a
 * key made from flow id and yyyy-MM-dd date. getState reads and saveState writes; toggleCheck,
 * saveNote and the today helpers read, copy and then save, and each write replaces the whole
 * stored entry for that flow and day.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object CareFlowStore {

    /**
     * checkedIndices holds the item positions checked on that day, and date is also part of the
     * storage key, so getState overwrites it with the requested day.
     */
    data class FlowState(
        val flowId: String,
        val checkedIndices: Set<Int> = emptySet(),
        val note: String = "",
        val date: String = todayKey()
    )

    object FlowKey {
        const val MORNING = "morning"
        const val MEDICATION = "medication"
        const val VISIT = "visit"
        const val NIGHT = "night"
    }

    val FLOW_KEYS = listOf(
        FlowKey.MORNING, FlowKey.MEDICATION, FlowKey.NIGHT, FlowKey.VISIT
    )

    fun todayKey(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /**
     * Each flow and day gets its own entry, so a new day starts with nothing checked.
     */
    fun stateKey(flowId: String, date: String): String {
        return "care_flow_state::$flowId::$date"
    }

    fun getFlowItemCount(flowId: String): Int {
        val def = CareFlowCatalog.find(flowId)
        // Flows unknown to CareFlowCatalog count as zero items.
        return def?.itemCount ?: 0
    }

    fun getState(flowId: String, date: String): FlowState {
        val json = MMKVStore.getString(stateKey(flowId, date), "")
        // A missing entry, bad JSON or a null parse all yield an empty state for that flow and
        // day.
        if (json.isBlank()) return FlowState(flowId = flowId, date = date)
        return try {
            Gson().fromJson(json, FlowState::class.java)?.copy(date = date)
                ?: FlowState(flowId = flowId, date = date)
        } catch (_: Exception) {
            FlowState(flowId = flowId, date = date)
        }
    }

    fun saveState(state: FlowState, date: String = state.date) {
        // Passing a different date moves the state to that day's key and keeps its date field in
        // step with the key.
        val s = if (date != state.date) state.copy(date = date) else state
        MMKVStore.putString(stateKey(s.flowId, date), Gson().toJson(s))
    }

    @JvmOverloads
    fun toggleCheck(flowId: String, index: Int, checked: Boolean, date: String = todayKey()) {
        val state = getState(flowId, date)
        val updated = state.checkedIndices.toMutableSet().also {
            if (checked) it.add(index) else it.remove(index)
        }
        saveState(state.copy(checkedIndices = updated), date)
    }

    fun getCountByDate(flowId: String, date: String): Int {
        return getState(flowId, date).checkedIndices.size
    }

    /** 加载今天的检查状态 */
    fun getTodayState(flowId: String): FlowState = getState(flowId, todayKey())

    /** 保存今天的检查状态 */
    fun saveTodayState(state: FlowState) = saveState(state, todayKey())

    /** 更新备注 */
    fun saveNote(flowId: String, note: String) {
        val state = getTodayState(flowId).copy(note = note)
        saveTodayState(state)
    }

    /** 计算今天完成数 */
    fun getTodayCheckedCount(flowId: String): Int = getCountByDate(flowId, todayKey())

    /** 计算最近 7 天每天的完成数 */
    fun getLast7DaysCheckedCount(flowId: String): LinkedHashMap<String, Int> {
        val result = linkedMapOf<String, Int>()
        // Offsets 0 to -6 put today first, and the LinkedHashMap keeps that newest-first order.
        for (i in 0 until 7) {
            val key = getDateKey(-i) // 获取历史日期
            result[key] = getCountByDate(flowId, key)
        }
        return result
    }

    /** 根据偏移天数获取 yyyy-MM-dd 格式的日期 */
    private fun getDateKey(daysOffset: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, daysOffset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }
}
