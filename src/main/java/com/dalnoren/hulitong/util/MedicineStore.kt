/*
 * The medicine orders (name, dosage, the day periods they are taken in) and the check-ins: for each
 * date, which medicine was taken in which period. Kept in MMKVStore as JSON.
 */
package com.dalnoren.hulitong.util

object MedicineStore {
    private const val KEY_LIST = "medicine_list"
    private const val KEY_CHECKIN_PREFIX = "medicine_checkin::"

    /** The day periods, in the order of the day. */
    val PERIODS = listOf("早晨", "中午", "晚上", "睡前")

    data class MedicineItem(
        val id: String = JsonList.newId(),
        val name: String,
        val dosage: String = "",
        val notes: String = "",
        /** the item's periods joined by "," */
        val periodText: String = "",
    ) {
        fun periods(): List<String> = periodText.split(",").filter { it in PERIODS }
    }

    fun getMedicineList(): List<MedicineItem> = JsonList.load(KEY_LIST)

    fun hasMedicines(): Boolean = getMedicineList().isNotEmpty()

    /** Adds the item, or replaces the one with its id. */
    fun saveMedicine(item: MedicineItem) {
        val list = getMedicineList().toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        if (idx >= 0) list[idx] = item else list.add(item)
        JsonList.save(KEY_LIST, list)
    }

    fun deleteMedicine(id: String) = JsonList.save(KEY_LIST, getMedicineList().filterNot { it.id == id })

    /** The stored entry of one medicine's dose in one period. */
    private fun slot(medicineId: String, period: String) = "$medicineId|$period"

    /** Check-ins of a date as slot entries. */
    private fun checkins(date: String): Set<String> = JsonList.load<String>(KEY_CHECKIN_PREFIX + date).toSet()

    fun isChecked(date: String, medicineId: String, period: String): Boolean =
        slot(medicineId, period) in checkins(date)

    fun setChecked(date: String, medicineId: String, period: String, checked: Boolean) {
        val set = checkins(date).toMutableSet()
        if (checked) set.add(slot(medicineId, period)) else set.remove(slot(medicineId, period))
        JsonList.save(KEY_CHECKIN_PREFIX + date, set.toList())
    }

    /** Number of medicines taken in each period per day. */
    fun getTotalSlotsByPeriod(): Map<String, Int> {
        val meds = getMedicineList()
        return PERIODS.associateWith { p -> meds.count { p in it.periods() } }
    }

    /** Check-ins of a date per period, counting only current medicines in their own periods. */
    fun getCheckinByPeriodForDate(date: String): Map<String, Int> {
        val done = checkins(date)
        val meds = getMedicineList()
        return PERIODS.associateWith { p -> meds.count { p in it.periods() && slot(it.id, p) in done } }
    }

    fun getTodayTotalCount(): Int = getTotalSlotsByPeriod().values.sum()

    fun getTodayCheckedCount(): Int = getCheckinByPeriodForDate(JsonList.dayKey()).values.sum()
}
