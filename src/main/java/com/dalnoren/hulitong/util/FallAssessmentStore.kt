/*
 * The ten fall-risk questions and the saved screenings, newest first. The score is the number of
 * risks checked: 0–3 低危, 4–6 中危, 7–10 高危.
 */
package com.dalnoren.hulitong.util

import com.dalnoren.hulitong.R

object FallAssessmentStore {
    private const val KEY = "fall_assessments"

    data class Assessment(
        val totalScore: Int,
        val riskLevel: String,
        val checkedIndices: List<Int> = emptyList(),
        val createdAt: Long = System.currentTimeMillis(),
    )

    /** Title strings of the questions, in order. */
    val QUESTIONS = listOf(
        R.string.fall_q1_title, R.string.fall_q2_title, R.string.fall_q3_title, R.string.fall_q4_title, R.string.fall_q5_title,
        R.string.fall_q6_title, R.string.fall_q7_title, R.string.fall_q8_title, R.string.fall_q9_title, R.string.fall_q10_title,
    )

    fun riskLevelOf(score: Int): String = when {
        score >= 7 -> "高危"
        score >= 4 -> "中危"
        else -> "低危"
    }

    /** Saves a screening of the checked question indices and returns it. */
    fun submit(checkedIndices: Collection<Int>): Assessment {
        val score = checkedIndices.size
        val record = Assessment(score, riskLevelOf(score), checkedIndices.sorted())
        JsonList.prepend(KEY, record)
        return record
    }

    fun getAllAssessments(): List<Assessment> = JsonList.load(KEY)

    fun getLatestAssessment(): Assessment? = getAllAssessments().firstOrNull()
}
