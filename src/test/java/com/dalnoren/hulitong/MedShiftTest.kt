/*
 * Covers the medication and shift screens: the check-in sheet and per-period matrix on the
 * MedShift tab, adding and deleting medicines, the rules MedicineStore counts check-ins by,
 * caregiver schedules and appointments. day(offset) formats today plus offset days as yyyy-MM-dd
 * in the default locale, so every date is relative to the day the tests run. Dialogs and sheets
 * are found through Robolectric's shadows and the fragment manager, and the main looper is drained
 * after clicks whose effects are posted.
 */
package com.dalnoren.hulitong

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import com.dalnoren.hulitong.ui.main.home.MedicationActivity
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.main.home.AppointmentActivity
import com.dalnoren.hulitong.ui.main.home.ScheduleActivity
import com.dalnoren.hulitong.ui.main.medshift.MedShiftFragment
import com.dalnoren.hulitong.util.AppointmentStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.ScheduleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MedShiftTest {

    private fun day(offset: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

    @Test
    fun checkInSheetRecordsTakenDosesAndRedrawsTheMatrix() {
        // Three doses a day in all: two for the first medicine, one for the second.
        MedicineStore.saveMedicine(MedicineStore.MedicineItem(name = "氨氯地平", periodText = "早晨,晚上"))
        MedicineStore.saveMedicine(MedicineStore.MedicineItem(name = "二甲双胍", periodText = "中午"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().dismiss()
        activity.findViewById<View>(R.id.tab_med_shift).performClick()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MedShiftFragment>().single()
        // Four matrix rows, matching the four entries of MedicineStore.PERIODS.
        assertEquals(4, fragment.requireView().findViewById<LinearLayout>(R.id.ms_matrix_body).childCount)

        fragment.requireView().findViewById<View>(R.id.ms_btn_checkin).performClick()
        // The sheet is a DialogFragment added by a fragment transaction, which runs only once the
        // main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = fragment.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        val content = sheet.requireView().findViewById<LinearLayout>(R.id.sheet_content)
        // Ticks both boxes of the first entry; the asserts below show they are the first
        // medicine's morning and evening doses.
        val first = content.getChildAt(0).findViewById<LinearLayout>(R.id.checkbox_container)
        (first.getChildAt(0) as CheckBox).isChecked = true
        (first.getChildAt(1) as CheckBox).isChecked = true
        // Saving dismisses through the same looper, so it is drained again before reading the
        // store.
        sheet.requireView().findViewById<View>(R.id.sheet_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Two of the three daily doses are checked; per period, morning and evening have one each.
        assertEquals(2, MedicineStore.getTodayCheckedCount())
        assertEquals(3, MedicineStore.getTodayTotalCount())
        assertEquals(mapOf("早晨" to 1, "中午" to 0, "晚上" to 1, "睡前" to 0), MedicineStore.getCheckinByPeriodForDate(day(0)))
        val morningRow = fragment.requireView().findViewById<LinearLayout>(R.id.ms_matrix_body).getChildAt(0) as LinearLayout
        // Cells 1 to 7 of the morning row are the week's days; exactly one has text, today's, with
        // one of one dose taken.
        val todayCell = (1..7).map { morningRow.getChildAt(it) as TextView }.single { it.text.isNotEmpty() }
        assertEquals("1/1", todayCell.text)
    }

    @Test
    fun medicinesAreAddedWithNameAndPeriodsThenDeleted() {
        val activity = Robolectric.buildActivity(MedicationActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.med_add_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's form has no ids, so the parent of its first EditText is taken as the form
        // and read by child position.
        val form = dialog.window!!.decorView.firstEditText()!!.parent as LinearLayout
        (form.getChildAt(0) as EditText).setText("缬沙坦")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving with a name but no period must store nothing.
        assertTrue("a period is required", MedicineStore.getMedicineList().isEmpty())
        (form.getChildAt(3) as CheckBox).isChecked = true
        (form.getChildAt(6) as CheckBox).isChecked = true
        // Children 3 and 6, ticked just above, are the boxes for the first and last period, as the
        // stored list shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("早晨", "睡前"), MedicineStore.getMedicineList().single().periods())
        val row = activity.findViewById<LinearLayout>(R.id.med_period_sections).getChildAt(0)
        // The row shows the periods joined by a spaced slash.
        assertEquals("早晨 / 睡前", row.findViewById<TextView>(R.id.med_row_periods).text)

        row.findViewById<View>(R.id.med_row_delete).performClick()
        // Confirms the delete dialog; the looper is drained before checking the list and the empty
        // box.
        ShadowDialog.getLatestDialog().let { it as AlertDialog }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MedicineStore.getMedicineList().isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.med_empty_box).visibility)
    }

    /**
     * Depth-first search for the first EditText in the view tree; null if there is none.
     */
    private fun View.firstEditText(): EditText? = when (this) {
        is EditText -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).firstEditText() }
        else -> null
    }

    @Test
    fun checkInsCountOnlyCurrentMedicinesInTheirPeriods() {
        val med = MedicineStore.MedicineItem(name = "阿托伐他汀", periodText = "睡前")
        MedicineStore.saveMedicine(med)
        // Checks in today's bedtime dose, a morning slot the medicine does not have, and
        // yesterday's bedtime dose.
        MedicineStore.setChecked(day(0), med.id, "睡前", true)
        MedicineStore.setChecked(day(0), med.id, "早晨", true)
        MedicineStore.setChecked(day(-1), med.id, "睡前", true)
        // Only today's bedtime check-in counts: morning is not among the medicine's periods and
        // yesterday's check-in is kept under another date.
        assertEquals(1, MedicineStore.getTodayCheckedCount())
        MedicineStore.saveMedicine(med.copy(periodText = "早晨,睡前"))
        // Saving the same id with morning added makes the stored morning check-in count, since
        // counting reads the current periods.
        assertEquals(2, MedicineStore.getTodayCheckedCount())
        MedicineStore.deleteMedicine(med.id)
        // deleteMedicine leaves the stored check-ins but they no longer count, and today's total
        // drops to zero.
        assertEquals(0, MedicineStore.getTodayCheckedCount())
        assertEquals(0, MedicineStore.getTodayTotalCount())
    }

    @Test
    fun schedulesAreSavedInDateOrderAndNeedAValidDate() {
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.schedule_btn_toggle).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.schedule_add_card).visibility)
        // A slash-separated date must be rejected and nothing saved.
        activity.findViewById<EditText>(R.id.et_date).setText("2027/01/05")
        activity.findViewById<View>(R.id.btn_save_schedule).performClick()
        assertTrue(ScheduleStore.getAllSchedules().isEmpty())

        activity.findViewById<EditText>(R.id.et_date).setText(day(3))
        activity.findViewById<EditText>(R.id.et_caregiver_name).setText("张护工")
        // Child 1 of the shift group is the night shift and child 0 the day shift, as the final
        // list shows.
        val shifts = activity.findViewById<RadioGroup>(R.id.schedule_shift_row)
        (shifts.getChildAt(1) as RadioButton).isChecked = true
        activity.findViewById<View>(R.id.btn_save_schedule).performClick()
        activity.findViewById<EditText>(R.id.et_date).setText(day(1))
        (shifts.getChildAt(0) as RadioButton).isChecked = true
        activity.findViewById<View>(R.id.btn_save_schedule).performClick()

        // Saved three days out and then one day out, yet listed by date: tomorrow's day shift
        // comes first.
        assertEquals(listOf("白班", "夜班"), ScheduleStore.getAllSchedules().map { it.shift })
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.ll_schedule_container).childCount)
    }

    @Test
    fun appointmentsSplitIntoPendingAndPast() {
        val activity = Robolectric.buildActivity(AppointmentActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.appointment_btn_toggle).performClick()
        // Saved out of order: five days ahead, two days ago, then tomorrow.
        for ((date, hospital) in listOf(day(5) to "市一院", day(-2) to "社区医院", day(1) to "中医院")) {
            activity.findViewById<EditText>(R.id.et_date).setText(date)
            activity.findViewById<EditText>(R.id.et_hospital).setText(hospital)
            activity.findViewById<View>(R.id.btn_save_appointment).performClick()
        }
        // Pending holds the future dates in ascending order; past holds the rest.
        assertEquals(listOf("中医院", "市一院"), AppointmentStore.pending.map { it.hospital })
        assertEquals(listOf("社区医院"), AppointmentStore.past.map { it.hospital })
        // daysDiff counts days from today, negative for past dates.
        assertEquals(1, AppointmentStore.daysDiff(day(1)))
        assertEquals(-2, AppointmentStore.daysDiff(day(-2)))
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.ll_pending_container).childCount)
        // The first pending row, tomorrow's, is labelled with the word for tomorrow.
        assertTrue((activity.findViewById<LinearLayout>(R.id.ll_pending_container).getChildAt(0) as TextView).text.contains("明天"))
    }
}
