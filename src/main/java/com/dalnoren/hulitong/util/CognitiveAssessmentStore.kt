/*
 * The eight cognitive warning-sign questions and the saved observations, newest first. The score is
 * the number of signs checked; its level is one of the cognitive_level_* strings.
 */
package com.dalnoren.hulitong.util

import com.dalnoren.hulitong.R

object CognitiveAssessmentStore {
    private const val KEY = "cognitive_assessments"

    data class Question(val id: Int, val titleRes: Int)

    data class Assessment(
        val totalScore: Int,
        val level: String,
        val checkedIds: List<Int>,
        val createdAt: Long = System.currentTimeMillis(),
    )

    val QUESTIONS = listOf(
        R.string.cognitive_q1_title, R.string.cognitive_q2_title, R.string.cognitive_q3_title, R.string.cognitive_q4_title,
        R.string.cognitive_q5_title, R.string.cognitive_q6_title, R.string.cognitive_q7_title, R.string.cognitive_q8_title,
    ).mapIndexed { i, res -> Question(i + 1, res) }

    /** 0–2 signs: good; 3–5: mild decline; 6–8: obvious decline. */
    fun levelRes(score: Int): Int = when {
        score <= 2 -> R.string.cognitive_level_good
        score <= 5 -> R.string.cognitive_level_mild
        else -> R.string.cognitive_level_obvious
    }

    fun save(assessment: Assessment) = JsonList.prepend(KEY, assessment)

    fun getAllAssessments(): List<Assessment> = JsonList.load(KEY)

    fun getLatestAssessment(): Assessment? = getAllAssessments().firstOrNull()
}
