/*
 * Tests the clinical guard screens against the medicine, vitals and profile stores. addMedicine
 * saves an order with a fixed dosage and its periods joined by commas, the form
 * MedicineItem.periods() splits again. The tests cover the polypharmacy report and its sync state,
 * vitals thresholds that turn readings into tickets that can then be resolved, and the medical
 * summary copied to the clipboard.
 */
package com.dalnoren.hulitong

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dalnoren.hulitong.ui.main.home.ClinicalGuardActivity
import com.dalnoren.hulitong.ui.main.home.MedicalSummaryActivity
import com.dalnoren.hulitong.util.ClinicalGuardEngine
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClinicalGuardTest {

    private fun addMedicine(name: String, vararg periods: String) =
        MedicineStore.saveMedicine(MedicineStore.MedicineItem(name = name, dosage = "1片", periodText = periods.joinToString(",")))

    @Test
    fun polypharmacyTagsAlertsAndSync() {
        addMedicine("华法林钠片", "早晨")
        addMedicine("阿司匹林肠溶片", "早晨", "晚上")
        val activity = Robolectric.buildActivity(ClinicalGuardActivity::class.java).setup().get()

        // One tag per saved medicine; together the two orders must raise an interaction alert on
        // screen and in the saved report.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.ll_med_tag_list).childCount)
        assertTrue(activity.findViewById<LinearLayout>(R.id.ll_interaction_alerts).childCount > 0)
        assertTrue(ClinicalGuardStore.getLatestPolypharmacyReport().alerts.isNotEmpty())
        // Before the sync button is pressed, the state is pending.
        assertEquals(ClinicalGuardStore.SYNC_PENDING, ClinicalGuardStore.getSyncState())

        activity.findViewById<Button>(R.id.btn_sync_guard).performClick()
        // Runs the main-looper work due within one second; afterwards the state must be synced and
        // the badge must show the receipt id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ClinicalGuardStore.SYNC_SYNCED, ClinicalGuardStore.getSyncState())
        assertTrue(activity.findViewById<TextView>(R.id.tv_sync_badge).text.contains(ClinicalGuardStore.getSyncReceiptId()))

        // Replacing an order keeps the count but makes the saved report stale.
        MedicineStore.deleteMedicine(MedicineStore.getMedicineList().first { it.name.startsWith("华法林") }.id)
        addMedicine("二甲双胍片", "早晨")
        // The report read after the swap must carry no alerts, so it follows the current orders
        // rather than the ones before the swap.
        assertTrue(ClinicalGuardStore.getLatestPolypharmacyReport().alerts.isEmpty())
    }

    @Test
    fun savedThresholdsRescanTheVitalsIntoTickets() {
        // A 138/80 reading opens no ticket under the starting thresholds, but exceeds a systolic
        // maximum of 130.
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 138, diastolic = 80))
        val intent = Intent(RuntimeEnvironment.getApplication(), ClinicalGuardActivity::class.java)
            .putExtra(ClinicalGuardActivity.EXTRA_TAB, 1)
        val activity = Robolectric.buildActivity(ClinicalGuardActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panel_threshold).visibility)
        assertEquals(0, ClinicalGuardStore.getOpenTicketCount())

        activity.findViewById<TextView>(R.id.et_sbp_max).text = "130"
        // Saving stores the new maximum and rescans the stored vitals, so the existing reading now
        // yields one open ticket.
        activity.findViewById<View>(R.id.btn_save_thresholds).performClick()
        assertEquals(130, ClinicalGuardStore.getThresholds().sbpMax)
        val ticket = ClinicalGuardStore.getTickets().single()
        assertEquals(ClinicalGuardEngine.TicketStatus.OPEN, ticket.status)

        // Resolving closes the ticket, so the open count drops to zero, and keeps the note on it.
        ClinicalGuardStore.transitionTicket(ticket.id, ClinicalGuardEngine.TicketStatus.RESOLVED, "已复测")
        assertEquals(0, ClinicalGuardStore.getOpenTicketCount())
        assertEquals("已复测", ClinicalGuardStore.getTickets().single().note)
    }

    @Test
    fun medicalSummaryIsBuiltAndCopied() {
        // Sets profile fields through ProfileStore's delegates, which trim the text and write it
        // under profile_ keys.
        ProfileStore.name = "王秀英"
        ProfileStore.allergies = "青霉素"
        addMedicine("氨氯地平片", "早晨")
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 128, diastolic = 78))
        val activity = Robolectric.buildActivity(MedicalSummaryActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.tv_summary_content).text.toString()
        assertTrue(text.contains("王秀英"))
        assertTrue(text.contains("青霉素"))
        assertTrue(text.contains("氨氯地平片"))

        activity.findViewById<View>(R.id.btn_copy_summary).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard must hold exactly the text shown in the summary.
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
