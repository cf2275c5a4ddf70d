/*
 * Drives the overview screen's quick vital entry end to end and checks both the stores and the
 * visible views. quickEntry builds MainActivity and dismisses the dialog shown at launch. It then
 * opens the quick-entry dialog and fills its first three EditTexts, in tree order, with systolic,
 * diastolic and glucose. Finally it presses the positive button and drains the main looper. One
 * test expects a high but in-range reading to be stored with one open ticket. The other expects
 * out-of-range values to store nothing and leave the calm badge.
 */
package com.dalnoren.hulitong

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class OverviewTest {

    /**
     * Depth-first walk that collects EditTexts in child order. quickEntry relies on that order
     * matching systolic, diastolic, glucose.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Starts the app, opens the quick-entry dialog, fills it and saves. */
    private fun quickEntry(sys: String, dia: String, glucose: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A dialog appears as soon as MainActivity is set up, and it is closed before the
        // quick-entry dialog is opened.
        ShadowDialog.getLatestDialog().dismiss()
        activity.findViewById<View>(R.id.ov_btn_quick_vital).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = edits(dialog.window!!.decorView)
        listOf(sys, dia, glucose).forEachIndexed { i, value -> fields[i].setText(value) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper tasks, so anything the save posts has updated the views before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun quickEntrySavesVitalsAndPinsTheBreachTicket() {
        val activity = quickEntry("172", "96", "6.1")
        // One save yields two records: blood pressure and glucose are stored as separate vitals.
        assertEquals(2, VitalsStore.getAllVitals().size)
        assertEquals(1, ClinicalGuardStore.getOpenTicketCount())
        assertEquals("需优先处置", activity.findViewById<TextView>(R.id.ov_status_light_badge).text)
        assertTrue(activity.findViewById<TextView>(R.id.ov_pinned_title).text.startsWith("置顶预警"))
        assertEquals("172/96", activity.findViewById<TextView>(R.id.ov_bp_this_week).text)
        assertEquals("6.1", activity.findViewById<TextView>(R.id.ov_glucose_this_week).text)
    }

    @Test
    fun quickEntryRejectsOutOfRangeValues() {
        // 300 and 45 are expected to fail the range check, so nothing is saved even though 80 on
        // its own is plausible.
        val activity = quickEntry("300", "80", "45")
        assertTrue(VitalsStore.getAllVitals().isEmpty())
        assertEquals("监护平稳", activity.findViewById<TextView>(R.id.ov_status_light_badge).text)
    }
}
