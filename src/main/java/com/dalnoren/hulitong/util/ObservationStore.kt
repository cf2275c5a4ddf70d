/*
 * Daily observations of the elder (mood, appetite, activity), newest first, as a JSON list in
 * MMKVStore.
 */
package com.dalnoren.hulitong.util

object ObservationStore {
    private const val KEY = "observation_records"

    data class Observation(
        val mood: String = "",
        val appetite: String = "",
        val activity: String = "",
        val createdAt: Long = System.currentTimeMillis(),
    )

    fun getAll(): List<Observation> = JsonList.load(KEY)
}
