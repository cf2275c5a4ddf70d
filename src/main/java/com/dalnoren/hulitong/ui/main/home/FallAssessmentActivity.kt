/*
 * The ten-question fall-risk screening: tapping a question marks it as present, submit saves the
 * screening to FallAssessmentStore and shows the score and risk level against the previous one.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.FallAssessmentStore

/**
 * The ticked set here is the only screening state until submit hands it to FallAssessmentStore.
 */
class FallAssessmentActivity : AppCompatActivity() {

    /**
     * Positions in FallAssessmentStore.QUESTIONS of the questions marked present. The score is its
     * size. It lives only in this instance.
     */
    private val checked = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fall_assessment)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_fall_to_guard).setOnClickListener {
            startActivity(Intent(this, ClinicalGuardActivity::class.java))
        }
        findViewById<View>(R.id.btn_fall_to_summary).setOnClickListener {
            startActivity(Intent(this, MedicalSummaryActivity::class.java))
        }
        val container = findViewById<LinearLayout>(R.id.ll_questions_container)
        // One inflated row per question. The question's position is the key stored in checked.
        FallAssessmentStore.QUESTIONS.forEachIndexed { index, titleRes ->
            val row = layoutInflater.inflate(R.layout.item_fall_question, container, false)
            row.findViewById<TextView>(R.id.tv_q_title).setText(titleRes)
            val box = row.findViewById<View>(R.id.checkbox)
            row.setOnClickListener {
                // remove returns false when the index was absent, so one tap adds it and the next
                // tap removes it.
                if (!checked.remove(index)) checked.add(index)
                // The box's selected state is drawn from the set, not flipped, so it cannot drift
                // from the score.
                box.isSelected = index in checked
                renderScore()
            }
            container.addView(row)
        }
        findViewById<View>(R.id.btn_submit).setOnClickListener { submit() }
        // The first render shows a score of 0 and the comparison with the latest saved screening.
        renderScore()
    }

    private fun renderScore() {
        val score = checked.size
        findViewById<TextView>(R.id.tv_score).text = score.toString()
        findViewById<TextView>(R.id.tv_risk_badge).apply {
            // The badge background follows the level text from riskLevelOf: two exact texts choose
            // the high and mid drawables, and any other text falls to the low one.
            val level = FallAssessmentStore.riskLevelOf(score)
            text = level
            setBackgroundResource(
                when (level) {
                    "高危" -> R.drawable.bg_risk_high
                    "中危" -> R.drawable.bg_risk_mid
                    else -> R.drawable.bg_risk_low
                }
            )
        }
        // Read again on every render, so the line reflects whatever the store returns as latest,
        // including a screening just saved by submit.
        val prev = FallAssessmentStore.getLatestAssessment()
        findViewById<TextView>(R.id.tv_prev_score_compare).text =
            if (prev == null) "首次筛查" else "${prev.totalScore}/10 · ${prev.riskLevel}"
        findViewById<TextView>(R.id.tv_fall_delta_hint).text = getString(R.string.fall_risk_range)
    }

    private fun submit() {
        // The score and level in the dialog come from the returned record. checked is not cleared,
        // so the marks stay on screen after submitting.
        val record = FallAssessmentStore.submit(checked)
        renderScore()
        AlertDialog.Builder(this)
            .setTitle(R.string.fall_result_title)
            .setMessage(getString(R.string.fall_result_msg, record.totalScore, record.riskLevel))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
