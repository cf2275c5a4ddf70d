/*
 * The home-safety checklist: five sections of three items; the checked "section|item" pairs are
 * kept as a JSON list in MMKVStore.
 */
package com.dalnoren.hulitong.util

object ChecklistStore {
    private const val KEY = "home_checklist_checked"

    /** Item ids of a section, by position. */
    val ITEM_IDS = listOf("item_1", "item_2", "item_3")

    private fun checked(): Set<String> = JsonList.load<String>(KEY).toSet()

    fun isChecked(sectionId: String, itemId: String): Boolean = "$sectionId|$itemId" in checked()

    fun toggleChecked(sectionId: String, itemId: String) {
        val set = checked().toMutableSet()
        if (!set.remove("$sectionId|$itemId")) set.add("$sectionId|$itemId")
        JsonList.save(KEY, set.toList())
    }

    fun getSectionCheckedCount(sectionId: String): Int = checked().count { it.startsWith("$sectionId|") }

    fun getTotalCheckedCount(): Int = checked().size
}
