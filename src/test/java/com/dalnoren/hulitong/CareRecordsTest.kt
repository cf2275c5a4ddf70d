/*
 * Exercises the home record screens, each built as its own activity: abnormal events, diet with
 * pain, sleep, water and mood, the care-flow checklists and shift handovers. Each test fills
 * views, clicks save, reads the backing store to see what was kept and compares on-screen counts
 * or list children with it. Empty or incomplete forms are saved first to check that nothing is
 * stored.
 */
package com.dalnoren.hulitong

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dalnoren.hulitong.ui.main.home.AbnormalEventActivity
import com.dalnoren.hulitong.ui.main.home.CareFlowActivity
import com.dalnoren.hulitong.ui.main.home.DietWellnessActivity
import com.dalnoren.hulitong.ui.main.home.HandoverActivity
import com.dalnoren.hulitong.util.AbnormalEventStore
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.DietStore
import com.dalnoren.hulitong.util.HandoverStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.MoodStampStore
import com.dalnoren.hulitong.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CareRecordsTest {

    @Test
    fun abnormalEventIsRecordedWithTypeAndStatus() {
        val activity = Robolectric.buildActivity(AbnormalEventActivity::class.java).setup().get()
        // Opens the new-ticket form, then picks the fall chip and the attention status before any
        // description is typed.
        activity.findViewById<View>(R.id.btn_toggle_new_ticket).performClick()
        activity.findViewById<View>(R.id.abnormal_chip_fall).performClick()
        activity.findViewById<View>(R.id.abnormal_status_attention).performClick()
        activity.findViewById<View>(R.id.btn_save).performClick()
        // Saving without a description must store nothing.
        assertTrue("a description is required", AbnormalEventStore.getAllRecords().isEmpty())

        activity.findViewById<EditText>(R.id.et_desc).setText("夜间起身滑倒")
        activity.findViewById<View>(R.id.btn_save).performClick()
        val record = AbnormalEventStore.getAllRecords().single()
        assertEquals("跌倒", record.type)
        // A record saved with the attention status counts as pending, and the on-screen open
        // counter agrees.
        assertEquals(1, AbnormalEventStore.getPendingCount())
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_count_open).text)
    }

    @Test
    fun dietPainSleepAndWaterAreLoggedAndFeedTheGuard() {
        // Seeds one morning medicine so the polypharmacy check at the end has an order to weigh
        // against the refused meal.
        MedicineStore.saveMedicine(MedicineStore.MedicineItem(name = "二甲双胍", periodText = "早晨"))
        val activity = Robolectric.buildActivity(DietWellnessActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.chip_meal_lunch).performClick()
        activity.findViewById<View>(R.id.chip_appetite_refuse).performClick()
        activity.findViewById<EditText>(R.id.et_diet_content).setText("米粥")
        activity.findViewById<EditText>(R.id.et_diet_water).setText("300")
        activity.findViewById<View>(R.id.btn_save_diet).performClick()
        activity.findViewById<View>(R.id.dw_water_add200).performClick()
        // 300 ml typed with the lunch entry plus 200 from the quick-add button gives 500 for
        // today.
        assertEquals(500, WaterIntakeStore.getTodayWaterMl())
        // last7DaysMl ends with today, so its last value is today's total.
        assertEquals(500, WaterIntakeStore.last7DaysMl.values.last())

        activity.findViewById<View>(R.id.dw_tab_pain).performClick()
        activity.findViewById<View>(R.id.chip_part_joint).performClick()
        // Pain level 8 of 10, which the badge below labels as severe along with the chosen joint.
        activity.findViewById<SeekBar>(R.id.sb_pain_level).progress = 8
        activity.findViewById<View>(R.id.btn_save_pain).performClick()
        assertEquals("关节 重度 8/10", activity.findViewById<TextView>(R.id.dw_pain_summary_badge).text.toString())

        activity.findViewById<View>(R.id.dw_tab_sleep).performClick()
        activity.findViewById<View>(R.id.chip_sleep_poor).performClick()
        activity.findViewById<EditText>(R.id.et_sleep_hours).setText("5.5")
        activity.findViewById<View>(R.id.btn_save_sleep).performClick()

        // Diet, pain and sleep each add one record, so three come back; the lunch entry, saved
        // first, is listed last.
        val recent = DietStore.getRecentRecords(15)
        assertEquals(3, recent.size)
        assertTrue(recent.last().title.contains("午餐"))
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.ll_recent_container).childCount)
        // The mood row has no id: it is the page's child just before the tab bar, and its third
        // child holds the stamps.
        val tabs = activity.findViewById<View>(R.id.dw_tab_diet).parent as View
        val page = tabs.parent as LinearLayout
        val moods = (page.getChildAt(page.indexOfChild(tabs) - 1) as LinearLayout).getChildAt(2) as LinearLayout
        moods.getChildAt(1).performClick()
        assertEquals(MoodStampStore.Stamp.SMILE, MoodStampStore.today())
        assertTrue(moods.getChildAt(1).isSelected)
        // Clicking the selected stamp again clears today's stamp.
        moods.getChildAt(1).performClick()
        assertEquals(null, MoodStampStore.today())

        // a refused meal counts as poor intake for the polypharmacy check
        val report = ClinicalGuardStore.runAndSavePolypharmacyCheck()
        assertTrue(report.alerts.isNotEmpty())
    }

    @Test
    fun careFlowChecksAndNotesAreKeptPerFlow() {
        val activity = Robolectric.buildActivity(CareFlowActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.ll_checklist_container)
        // The morning flow is shown first with six items; ticking two stores two check-ins and the
        // subtitle ends with 2/6.
        assertEquals(6, list.childCount)
        (list.getChildAt(0) as CheckBox).performClick()
        (list.getChildAt(2) as CheckBox).performClick()
        assertEquals(2, CareFlowStore.getTodayCheckedCount(CareFlowStore.FlowKey.MORNING))
        assertTrue(activity.findViewById<TextView>(R.id.tv_subtitle).text.endsWith("2/6"))

        activity.findViewById<View>(R.id.flow_night).performClick()
        // The night flow fills the same container with its five items.
        assertEquals(5, list.childCount)
        activity.findViewById<EditText>(R.id.et_note).setText("起夜两次")
        activity.findViewById<View>(R.id.btn_save_note).performClick()
        assertEquals("起夜两次", CareFlowStore.getTodayState(CareFlowStore.FlowKey.NIGHT).note)
        // Switching flows keeps the morning check-ins: its last-seven-days counts still sum to
        // two.
        assertEquals(2, CareFlowStore.getLast7DaysCheckedCount(CareFlowStore.FlowKey.MORNING).values.sum())
    }

    @Test
    fun handoverNeedsKeyPointsAndListsNewestFirst() {
        val activity = Robolectric.buildActivity(HandoverActivity::class.java).setup().get()
        // Saving the empty form stores nothing.
        activity.findViewById<View>(R.id.btn_save_handover).performClick()
        assertTrue(HandoverStore.getAllRecords().isEmpty())
        activity.findViewById<EditText>(R.id.et_caregiver).setText("李阿姨")
        activity.findViewById<EditText>(R.id.et_key_points).setText("午睡良好")
        // The caregiver stays filled for the second save; only the key points and follow-up
        // change.
        activity.findViewById<View>(R.id.btn_save_handover).performClick()
        activity.findViewById<EditText>(R.id.et_key_points).setText("晚餐进食偏少")
        activity.findViewById<EditText>(R.id.et_followup).setText("明早复测血糖")
        activity.findViewById<View>(R.id.btn_save_handover).performClick()
        // Newest first: the second save is listed before the first.
        assertEquals(listOf("晚餐进食偏少", "午睡良好"), HandoverStore.getAllRecords().map { it.keyPoints })
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.ll_handover_container).childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_handover_empty).visibility)
    }
}
