/*
 * Follow-up visits (date, hospital, department, doctor, notes). pending holds the visits from today
 * on, soonest first; past the earlier ones, latest first.
 */
package com.dalnoren.hulitong.util

import java.text.SimpleDateFormat
import java.util.Locale

object AppointmentStore {
    private const val KEY = "appointment_records"

    data class Appointment(
        val id: String = JsonList.newId(),
        val date: String,
        val hospital: String,
        val department: String = "",
        val doctor: String = "",
        val notes: String = "",
    )

    private fun all(): List<Appointment> = JsonList.load(KEY)

    val pending: List<Appointment>
        get() = all().filter { it.date >= JsonList.dayKey() }.sortedBy { it.date }

    val past: List<Appointment>
        get() = all().filter { it.date < JsonList.dayKey() }.sortedByDescending { it.date }

    fun add(item: Appointment) = JsonList.save(KEY, all() + item)

    /** Whole days from today to a yyyy-MM-dd date (negative when past); 0 for a date it can't read. */
    fun daysDiff(date: String): Int {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { isLenient = false }
        val target = try { fmt.parse(date) } catch (e: Exception) { null } ?: return 0
        val today = fmt.parse(JsonList.dayKey())!!
        return Math.round((target.time - today.time) / 86_400_000.0).toInt()
    }
}
