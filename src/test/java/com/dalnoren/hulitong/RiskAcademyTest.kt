/*
 * Covers the fall and cognitive screening activities, the unified home-risk score on the risk
 * academy tab, and the lesson catalogue with favourites. The screening tests tap rows found by
 * tapQuestions, check the live badge, submit, and read the stored result back through each store.
 * The cognitive test also checks that a fresh activity shows the saved score, and that rows
 * rebuilt after recreation agree with the score text. The score test seeds a fall assessment
 * before MainActivity starts, then toggles one checklist item through its CheckBox.
 */
package com.dalnoren.hulitong

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.main.home.CognitiveAssessmentActivity
import com.dalnoren.hulitong.ui.main.home.FallAssessmentActivity
import com.dalnoren.hulitong.ui.main.home.LessonDetailActivity
import com.dalnoren.hulitong.ui.main.riskacademy.RiskAcademyFragment
import com.dalnoren.hulitong.util.ChecklistStore
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import com.dalnoren.hulitong.util.FallAssessmentStore
import com.dalnoren.hulitong.util.LessonStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RiskAcademyTest {

    /**
     * Collects question rows, meaning LinearLayouts with exactly two children whose first child
     * has id checkbox. It clicks the first count of them and returns every row it found, so a
     * count of 0 only collects.
     */
    private fun tapQuestions(container: LinearLayout, count: Int): List<View> {
        val rows = mutableListOf<View>()
        fun collect(v: View) {
            // Any subtree without a tv_q_title is skipped, so branches holding no question are
            // never searched.
            if (v.findViewById<View>(R.id.tv_q_title) === null) return
            // A matching row is not searched further. Any other LinearLayout is walked child by
            // child, and other view types end the walk.
            if (v is LinearLayout && v.childCount == 2 && v.getChildAt(0).id == R.id.checkbox) rows.add(v)
            else if (v is LinearLayout) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(container)
        // take clicks every row when count exceeds the number found.
        rows.take(count).forEach { it.performClick() }
        return rows
    }

    @Test
    fun fallScreeningIsScoredAndSaved() {
        val activity = Robolectric.buildActivity(FallAssessmentActivity::class.java).setup().get()
        tapQuestions(activity.findViewById(R.id.ll_questions_container), 5)
        assertEquals("中危", activity.findViewById<TextView>(R.id.tv_risk_badge).text)
        activity.findViewById<View>(R.id.btn_submit).performClick()
        val saved = FallAssessmentStore.getLatestAssessment()!!
        assertEquals(5, saved.totalScore)
        assertEquals("中危", saved.riskLevel)
        // The sampled scores fix the band edges. 3 maps like 0, 4 maps like 6, and 7 is the first
        // score that reaches the third level.
        assertEquals(listOf("低危", "低危", "中危", "中危", "高危"), listOf(0, 3, 4, 6, 7).map { FallAssessmentStore.riskLevelOf(it) })
    }

    @Test
    fun cognitiveObservationIsScoredLevelledAndRestored() {
        val activity = Robolectric.buildActivity(CognitiveAssessmentActivity::class.java).setup().get()
        tapQuestions(activity.findViewById(R.id.ll_questions_container), 3)
        assertEquals("轻度下降", activity.findViewById<TextView>(R.id.tv_level_badge).text)
        activity.findViewById<View>(R.id.btn_submit).performClick()
        // Submitting opens a dialog, which is dismissed before the store is read.
        ShadowDialog.getLatestDialog().dismiss()
        val saved = CognitiveAssessmentStore.getLatestAssessment()!!
        assertEquals(3, saved.totalScore)
        assertEquals("轻度下降", saved.level)
        // Tapping the first three rows saves ids 1, 2 and 3, so ids are one-based in row order.
        assertEquals(listOf(1, 2, 3), saved.checkedIds)

        // A new activity instance reads the saved assessment back, showing its score and the
        // saved-result card.
        val again = Robolectric.buildActivity(CognitiveAssessmentActivity::class.java).setup().get()
        assertEquals("3", again.findViewById<TextView>(R.id.tv_score).text)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.card_saved_result).visibility)

        // Rows restored after recreation follow the view model's checked ids.
        val controller = Robolectric.buildActivity(CognitiveAssessmentActivity::class.java).setup()
        tapQuestions(controller.get().findViewById(R.id.ll_questions_container), 4)
        // Four rows are tapped without submitting, and then the activity is recreated.
        controller.recreate()
        // A count of 0 collects the rebuilt rows without clicking any.
        val rows = tapQuestions(controller.get().findViewById(R.id.ll_questions_container), 0)
        // The score text must equal the number of rebuilt rows whose checkbox is selected.
        assertEquals(controller.get().findViewById<TextView>(R.id.tv_score).text, rows.count { it.findViewById<View>(R.id.checkbox).isSelected }.toString())
    }

    @Test
    fun homeChecklistAndAssessmentsDriveTheUnifiedScore() {
        // Seeds seven checked fall items before MainActivity starts, so the score already includes
        // them when the tab opens.
        FallAssessmentStore.submit(listOf(0, 1, 2, 3, 4, 5, 6))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().dismiss()
        activity.findViewById<View>(R.id.tab_risk_academy).performClick()
        val root = activity.supportFragmentManager.fragments.filterIsInstance<RiskAcademyFragment>().single().requireView()
        // 7 fall risks ×3 + 15 unchanged home items
        assertEquals("36分", root.findViewById<TextView>(R.id.ra_unified_score).text)
        assertTrue(root.findViewById<TextView>(R.id.ra_featured_reason).text.contains("跌倒高危"))

        root.findViewById<View>(R.id.ra_tab_env).performClick()
        val env = root.findViewById<LinearLayout>(R.id.ra_panel_env)
        // The panel is expected to hold five children. The click below assumes child 2 is a row
        // whose child 1 is the CheckBox for section_bathroom/item_1, which the next assertion
        // checks.
        assertEquals(5, env.childCount)
        ((env.getChildAt(2) as LinearLayout).getChildAt(1) as CheckBox).performClick()
        assertTrue(ChecklistStore.isChecked("section_bathroom", "item_1"))
        assertEquals(1, ChecklistStore.getSectionCheckedCount("section_bathroom"))
        // Checking one home item lowers the score from 36 to 35, one point per checked item.
        assertEquals("35分", root.findViewById<TextView>(R.id.ra_unified_score).text)
        // Toggling the same item again unchecks it, so the total falls back to 0.
        ChecklistStore.toggleChecked("section_bathroom", "item_1")
        assertEquals(0, ChecklistStore.getTotalCheckedCount())
    }

    @Test
    fun lessonsFilterByCategoryAndKeepFavourites() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The store lists categories in this order. Querying "全部" below returns all three lessons
        // rather than one category.
        assertEquals(listOf("慢病管理", "居家安全"), LessonStore.categories())
        assertEquals(1, LessonStore.byCategory("居家安全").size)
        assertEquals(3, LessonStore.byCategory("全部").size)

        // The lesson is chosen by the id passed as an intent extra under EXTRA_LESSON_ID.
        val detail = Robolectric.buildActivity(LessonDetailActivity::class.java,
            android.content.Intent(activity, LessonDetailActivity::class.java).putExtra(LessonDetailActivity.EXTRA_LESSON_ID, "lesson_glucose")).setup().get()
        assertEquals("空腹与餐后血糖怎么记", detail.findViewById<TextView>(R.id.tv_lesson_title).text)
        assertEquals(5, detail.findViewById<LinearLayout>(R.id.ll_lesson_blocks).childCount) // image, its caption, 3 text blocks
        // The favourite button toggles: the first click adds the lesson and the second removes it.
        detail.findViewById<View>(R.id.btn_lesson_favorite).performClick()
        assertEquals(listOf("lesson_glucose"), LessonStore.favorites().map { it.id })
        detail.findViewById<View>(R.id.btn_lesson_favorite).performClick()
        assertFalse(LessonStore.isFavorite("lesson_glucose"))
    }
}
