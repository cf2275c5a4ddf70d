/*
 * Tests the vitals record screen and VitalsStore's seven-day view. The first test saves a valid
 * and an out-of-range blood pressure, then switches to the glucose tab and saves a glucose value.
 * It then checks the chart JSON from the activity's VitalsRecordViewModel, deletes through that
 * view model, and checks that the glucose tab survives recreation. The second test seeds readings
 * at whole-day offsets from now. It checks that the seven-day map has one sorted key per day,
 * keeps the later of two same-day readings and leaves out a reading nine days old.
 */
package com.dalnoren.hulitong

import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.dalnoren.hulitong.ui.main.home.VitalsRecordActivity
import com.dalnoren.hulitong.ui.main.home.VitalsRecordViewModel
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.VitalsStore
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VitalsTest {

    @Test
    fun recordsBloodPressureAndGlucoseAndDeletes() {
        val controller = Robolectric.buildActivity(VitalsRecordActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.et_systolic).setText("150")
        activity.findViewById<EditText>(R.id.et_diastolic).setText("85")
        activity.findViewById<View>(R.id.btn_save_bp).performClick()
        // A systolic of 20 is expected to be rejected, so only 150 ends up stored.
        activity.findViewById<EditText>(R.id.et_systolic).setText("20")
        activity.findViewById<EditText>(R.id.et_diastolic).setText("85")
        activity.findViewById<View>(R.id.btn_save_bp).performClick()

        val empty = activity.findViewById<View>(R.id.tv_empty)
        assertEquals(View.GONE, empty.visibility)
        assertEquals(listOf(150), VitalsStore.getHistoryByType("bp").map { it.systolic })
        // Only the 150/85 reading was stored, and it is expected to raise exactly one open ticket.
        assertEquals(1, ClinicalGuardStore.getOpenTicketCount())

        activity.findViewById<View>(R.id.tab_glucose).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.input_glucose).visibility)
        // The same empty view serves both tabs. It shows again here because no glucose has been
        // saved yet.
        assertEquals(View.VISIBLE, empty.visibility)
        activity.findViewById<EditText>(R.id.et_glucose).setText("5.6")
        activity.findViewById<View>(R.id.btn_save_glucose).performClick()
        assertEquals(View.GONE, empty.visibility)

        // Using the activity as the owner returns the same view model instance the activity itself
        // uses.
        val vm = ViewModelProvider(activity)[VitalsRecordViewModel::class.java]
        val chart = JsonParser.parseString(vm.buildChartDataJson("bp")).asJsonObject
        assertEquals(150, chart["systolic"].asJsonArray[0].asInt)
        // One label, because only one blood pressure reading was stored.
        assertEquals(1, chart["labels"].asJsonArray.size())

        vm.deleteVital(VitalsStore.getHistoryByType("glucose").single().id)
        // Deleting through the view model refreshes the glucose list on screen, leaving only the
        // blood pressure record.
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(1, VitalsStore.getAllVitals().size)

        // The glucose input is still shown after recreation, so the selected tab outlives the
        // activity instance.
        controller.recreate()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.input_glucose).visibility)
    }

    @Test
    fun lastSevenDaysKeepsTheLatestReadingOfEachDay() {
        // 86,400,000 ms is one day. The two readings two days back are one minute apart.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 120, diastolic = 80, createdAt = now - 2 * day))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 130, diastolic = 82, createdAt = now - 2 * day + 60_000))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 140, diastolic = 90, createdAt = now - 9 * day))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "glucose", glucose = 6f, createdAt = now))

        val week = VitalsStore.getLast7DaysByType("bp")
        // There are seven keys whatever the data, so a day without a reading maps to null.
        assertEquals(7, week.size)
        assertTrue(week.keys.toList() == week.keys.sorted())
        // Of the two readings two days back, the later one (130) is kept, and the nine-day-old 140
        // is outside the window.
        assertEquals(listOf(130), week.values.filterNotNull().map { it.systolic })
        // The last key is the newest day, which has no blood pressure reading because the record
        // made at now is glucose.
        assertNull(week.values.last())
        // History is ordered newest first and is not limited to seven days.
        assertEquals(listOf(130, 120, 140), VitalsStore.getHistoryByType("bp").map { it.systolic })
    }
}
