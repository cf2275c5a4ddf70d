/*
 * Builds a grouped checklist screen: each tapped row flips its checkbox and toggles that question
 * id in CognitiveAssessmentViewModel, whose totalScore and level LiveData drive the score text,
 * level badge, per-group counts and the comparison with the latest assessment in
 * CognitiveAssessmentStore. onCreate must bind views before building rows and build rows before
 * loadSavedResult, which reads the lateinit questionRows. Loading a saved result marks its ids
 * checked both on screen and in the view model. Submitting asks the view model to submit,
 * refreshes the saved card and shows a dialog with the current score and level.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

class CognitiveAssessmentActivity : AppCompatActivity() {

    private val viewModel: CognitiveAssessmentViewModel by viewModels()

    private lateinit var tvScore: TextView
    private lateinit var tvLevelBadge: TextView
    private lateinit var tvPrevCompare: TextView
    private lateinit var tvDeltaHint: TextView
    private lateinit var btnSubmit: Button
    private lateinit var questionsContainer: LinearLayout

    private lateinit var cardSavedResult: View
    private lateinit var tvSavedTime: TextView
    private lateinit var tvSavedLevel: TextView
    private lateinit var tvSavedScore: TextView
    private lateinit var tvSavedSuggestion: TextView

    /**
     * Keeps each inflated row with its checkbox view and question, so loadSavedResult can find a
     * checkbox by question id.
     */
    data class QuestionRow(
        val row: View,
        val checkbox: View,
        val title: TextView,
        val question: CognitiveAssessmentStore.Question,
    )

    private lateinit var questionRows: List<QuestionRow>
    /**
     * Key is the group name; the value holds that group's header count TextView and its question
     * ids. LinkedHashMap keeps the groups in display order when counts are refreshed.
     */
    private val domainCountViews = LinkedHashMap<String, Pair<TextView, List<Int>>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cognitive_assessment)

        bindViews()
        setupGroupedQuestions()
        setupBack()
        setupSubmit()
        observeViewModel()
        loadSavedResult()
    }

    private fun bindViews() {
        tvScore = findViewById(R.id.tv_score)
        tvLevelBadge = findViewById(R.id.tv_level_badge)
        tvPrevCompare = findViewById(R.id.tv_cog_prev_compare)
        tvDeltaHint = findViewById(R.id.tv_cog_delta_hint)
        btnSubmit = findViewById(R.id.btn_submit)
        questionsContainer = findViewById(R.id.ll_questions_container)
        cardSavedResult = findViewById(R.id.card_saved_result)
        tvSavedTime = findViewById(R.id.tv_saved_time)
        tvSavedLevel = findViewById(R.id.tv_saved_level)
        tvSavedScore = findViewById(R.id.tv_saved_score)
        tvSavedSuggestion = findViewById(R.id.tv_saved_suggestion)
        findViewById<View>(R.id.btn_cog_to_summary).setOnClickListener {
            startActivity(Intent(this, MedicalSummaryActivity::class.java))
        }
    }

    private fun setupGroupedQuestions() {
        val inflater = LayoutInflater.from(this)
        // associateBy keeps the last question when two share an id; an id listed in a group but
        // absent here is skipped below, though the group's count still uses the full id list size.
        val questionMap = viewModel.getQuestions().associateBy { it.id }
        val rows = mutableListOf<QuestionRow>()

        // Question ids grouped by cognitive domain
        val groups = listOf(
            "定向与记忆表现" to listOf(1, 2, 3, 7),
            "沟通与日常执行" to listOf(4, 5, 6),
            "情绪与活动动力" to listOf(8)
        )

        // Clearing the container and the count map first means a repeated call rebuilds the groups
        // instead of appending copies.
        questionsContainer.removeAllViews()
        domainCountViews.clear()
        for ((groupName, ids) in groups) {
            val groupCard = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(12), dp(12), dp(12), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10) }
            }

            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(6) }
            }
            val title = TextView(this).apply {
                text = groupName
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                // Zero width with weight 1 lets the title take the spare space, pushing the count
                // text to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val countTv = TextView(this).apply {
                // Placeholder only; updateComparisonAndDomains replaces it with the prefixed count
                // format.
                text = "0/${ids.size}"
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.text_gray))
            }
            header.addView(title)
            header.addView(countTv)
            groupCard.addView(header)
            domainCountViews[groupName] = countTv to ids

            for (id in ids) {
                val q = questionMap[id] ?: continue
                val row = inflater.inflate(R.layout.item_cognitive_question, groupCard, false) as LinearLayout
                val checkbox = row.findViewById<View>(R.id.checkbox)
                val qTitle = row.findViewById<TextView>(R.id.tv_q_title)

                qTitle.setText(q.titleRes)
                // Starts from the view model, which keeps its checked ids when the screen is
                // recreated.
                checkbox.isSelected = viewModel.checkedIds.value.orEmpty().contains(q.id)
                // The checkbox selection and the view model are kept in step only because both
                // flip on the same click.
                row.setOnClickListener {
                    checkbox.isSelected = !checkbox.isSelected
                    viewModel.toggleChecked(q.id)
                }

                groupCard.addView(row)
                rows.add(QuestionRow(row, checkbox, qTitle, q))
            }
            questionsContainer.addView(groupCard)
        }
        questionRows = rows
    }
    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupSubmit() {
        btnSubmit.setOnClickListener {
            // loadSavedResult runs after submit so the saved card and checkbox states reflect the
            // stored result; the dialog then reads whatever score and level the LiveData hold at
            // that moment.
            viewModel.submit()
            loadSavedResult()
            showResultDialog()
        }
    }

    private fun observeViewModel() {
        viewModel.totalScore.observe(this) { score ->
            tvScore.text = score.toString()
            updateComparisonAndDomains(score)
        }
        viewModel.level.observe(this) { level ->
            tvLevelBadge.text = level
            // The badge colour is chosen by matching the level text against localized strings; a
            // level matching none keeps the previous background.
            when (level) {
                getString(R.string.cognitive_level_good) ->
                    tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_low)
                getString(R.string.cognitive_level_mild) ->
                    tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_mid)
                getString(R.string.cognitive_level_obvious) ->
                    tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_high)
            }
        }
    }

    private fun updateComparisonAndDomains(currentScore: Int) {
        // Each group counts how many of its ids are checked: with {1, 3, 8} checked, the first
        // group shows 2/4, the second 0/3 and the third 1/1.
        val checked = viewModel.checkedIds.value.orEmpty()
        for ((_, payload) in domainCountViews) {
            val (tv, ids) = payload
            val count = ids.count { checked.contains(it) }
            tv.text = "关注 $count/${ids.size}"
        }

        val prev = CognitiveAssessmentStore.getLatestAssessment()
        // No stored assessment means there is nothing to compare, so only the first-observation
        // text and the range hint are shown.
        if (prev == null) {
            tvPrevCompare.text = "首次观察"
            tvDeltaHint.text = getString(R.string.cognitive_level_range)
            return
        }

        // Worked example: current 5 against a stored 3 gives delta 2 and the increase text with
        // +2; current 2 gives -1, shown negated as 1 in the decrease text.
        val delta = currentScore - prev.totalScore
        tvPrevCompare.text = "${prev.totalScore}/8 · ${prev.level}"
        val trend = when {
            delta > 0 -> "较上次增加 +$delta 项关注信号"
            delta < 0 -> "较上次减少 ${-delta} 项关注信号"
            else -> "与上次评估持平"
        }
        tvDeltaHint.text = "$trend · ${getString(R.string.cognitive_level_range)}"
    }

    private fun loadSavedResult() {
        val latest = CognitiveAssessmentStore.getLatestAssessment()
        if (latest == null) {
            cardSavedResult.visibility = View.GONE
            updateComparisonAndDomains(0)
            return
        }

        // Each checkbox first follows the view model's checked ids, then the stored ids are added
        // to both; ids with no matching row are passed to the view model but select no checkbox.
        val checked = viewModel.checkedIds.value.orEmpty()
        questionRows.forEach { it.checkbox.isSelected = checked.contains(it.question.id) }
        for (id in latest.checkedIds) {
            viewModel.setChecked(id, true)
            questionRows.firstOrNull { it.question.id == id }?.checkbox?.isSelected = true
        }

        cardSavedResult.visibility = View.VISIBLE
        tvSavedTime.text = getString(
            R.string.cognitive_saved_card_time,
            formatDateTime(latest.createdAt)
        )
        tvSavedLevel.text = latest.level
        tvSavedScore.text = getString(
            R.string.cognitive_saved_card_score,
            latest.totalScore
        )
        tvSavedSuggestion.text = getSuggestionText(latest.level)
        // The view model's score is preferred, falling back to the stored total when the LiveData
        // has no value yet.
        updateComparisonAndDomains(viewModel.totalScore.value ?: latest.totalScore)
    }

    private fun formatDateTime(timestamp: Long): String {
        // The pattern has no year, and formatting uses the device's default locale and time zone.
        val format = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        return format.format(Date(timestamp))
    }

    private fun getSuggestionText(level: String): String {
        return when (level) {
            getString(R.string.cognitive_level_good) -> getString(R.string.cognitive_suggestion_good)
            getString(R.string.cognitive_level_mild) -> getString(R.string.cognitive_suggestion_mild)
            getString(R.string.cognitive_level_obvious) -> getString(R.string.cognitive_suggestion_obvious)
            else -> ""
        }
    }

    private fun showResultDialog() {
        // Fallbacks of 0 and an empty string cover LiveData that has not emitted yet.
        val score = viewModel.totalScore.value ?: 0
        val level = viewModel.level.value.orEmpty()
        AlertDialog.Builder(this)
            .setTitle(R.string.cognitive_result_title)
            .setMessage(
                getString(
                    R.string.cognitive_result_msg,
                    score,
                    level
                )
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Converts dp to pixels by multiplying by screen density and truncating: 12 at density 2.75
     * gives 33.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
