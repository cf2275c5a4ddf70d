/*
 * Starts MainActivity under Robolectric and checks the first launch: the overview tab is the only
 * fragment, the seeded lessons are loaded and the privacy guide dialog is showing. After agreeing,
 * each bottom tab is clicked and must show exactly its own fragment and mark itself selected. A
 * second launch must show no guide, and declining the guide must finish the activity.
 */
package com.dalnoren.hulitong

import android.view.View
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.main.center.KangtaiCenterFragment
import com.dalnoren.hulitong.ui.main.medshift.MedShiftFragment
import com.dalnoren.hulitong.ui.main.overview.ClinicalOverviewFragment
import com.dalnoren.hulitong.ui.main.riskacademy.RiskAcademyFragment
import com.dalnoren.hulitong.util.LessonStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsOnOverviewWithPrivacyGuideAndSwitchesTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.fragments.single() is ClinicalOverviewFragment)
        // Three lessons are expected from assets/lessons.json, which SeedStore writes when the
        // lessons key is empty.
        assertEquals(3, LessonStore.all.size)

        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.isShowing)
        // The agree box is ticked before the agree button is clicked, so the accepting path is
        // taken.
        guide.findViewById<View>(R.id.cb_agree).performClick()
        guide.findViewById<View>(R.id.btn_agree).performClick()

        val tabs = mapOf(
            R.id.tab_med_shift to MedShiftFragment::class.java,
            R.id.tab_risk_academy to RiskAcademyFragment::class.java,
            R.id.tab_kangtai_center to KangtaiCenterFragment::class.java,
            R.id.tab_overview to ClinicalOverviewFragment::class.java,
        )
        // Overview is clicked last, so the loop also checks the return to the starting tab;
        // exactly one fragment may be visible after each click.
        for ((tab, type) in tabs) {
            activity.findViewById<View>(tab).performClick()
            val visible = activity.supportFragmentManager.fragments.filter { it.isVisible }
            assertEquals(type, visible.single().javaClass)
            assertTrue(activity.findViewById<View>(tab).isSelected)
        }
        activity.refreshAllTabs()

        // Forgets the dialogs shown so far, so a null below means the second launch showed none.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull("the guide shows only until agreed", ShadowDialog.getLatestDialog())
    }

    @Test
    fun decliningThePrivacyGuideClosesTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(activity.isFinishing)
    }
}
