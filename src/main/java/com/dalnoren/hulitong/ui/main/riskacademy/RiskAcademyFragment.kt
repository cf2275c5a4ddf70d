/*
 * Builds the risk-academy tab: a combined risk score from the newest fall and cognitive
 * assessments and the home checklist, a panel with three switchable views, a featured lesson
 * picked from open clinical warnings or fall risk, and a lesson list filtered by category chips.
 * onViewCreated seeds the stores, wires the three tab buttons and calls switchMatrixTab, which
 * stores the tab and calls refreshData. onResume calls refreshData again, so results saved in the
 * assessment and lesson screens appear on return. The two fields matrixTab and selectedCategory
 * are the only state; the checklist, chips and lesson list are rebuilt from them on every redraw.
 */
package com.dalnoren.hulitong.ui.main.riskacademy

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.CognitiveAssessmentActivity
import com.dalnoren.hulitong.ui.main.home.FallAssessmentActivity
import com.dalnoren.hulitong.ui.main.home.LessonDetailActivity
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.ChecklistStore
import com.dalnoren.hulitong.util.ClinicalGuardEngine
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import com.dalnoren.hulitong.util.FallAssessmentStore
import com.dalnoren.hulitong.util.LessonStore
import com.dalnoren.hulitong.util.SeedStore

/**
 * 「风险学堂」Tab：风险矩阵 + 护理知识库（Lesson）。
 *
 * 渲染规则：
 * 1. 环境隐患从 [ChecklistStore] 读取，支持勾选。
 * 2. 护理知识库展示精选、分类、收藏与详情入口。
 */
class RiskAcademyFragment : Fragment(), Refreshable {

    /**
     * Chooses which panel renderRiskMatrix shows (fall, cognitive or environment); changed only
     * through switchMatrixTab.
     */
    private var matrixTab = TAB_FALL

    /**
     * The three tab codes are compared in switchMatrixTab and renderRiskMatrix; FAV_CATEGORY is an
     * extra chip that makes renderLessons read LessonStore.favorites() instead of byCategory.
     */
    companion object {
        private const val TAB_FALL = 0
        private const val TAB_COG = 1
        private const val TAB_ENV = 2
        private const val FAV_CATEGORY = "已收藏"
    }
    /**
     * Starts on the first chip; any value other than FAV_CATEGORY, including "全部", is passed
     * unchanged to LessonStore.byCategory.
     */
    private var selectedCategory = "全部"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        TabFragmentShell.inflateWrapped(inflater, container, R.layout.fragment_risk_academy, R.drawable.bg_tab_assess)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Seeding runs before any store is read below, so the first render already has lessons and
        // records to show.
        SeedStore.seedAllIfNeeded(requireContext().applicationContext)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_record,
            R.string.tab_promo_record_title,
            R.string.tab_promo_record_subtitle
        )
        // Each tab click only changes matrixTab and the highlighted tab, then redraws the whole
        // page.
        view.findViewById<View>(R.id.ra_tab_fall).setOnClickListener { switchMatrixTab(TAB_FALL) }
        view.findViewById<View>(R.id.ra_tab_cog).setOnClickListener { switchMatrixTab(TAB_COG) }
        view.findViewById<View>(R.id.ra_tab_env).setOnClickListener { switchMatrixTab(TAB_ENV) }
        // Sets the initial highlight and draws once; onResume follows and draws again, so the
        // first display renders twice.
        switchMatrixTab(TAB_FALL)
    }

    override fun onResume() {
        super.onResume()
        // Redrawing here picks up assessments, favorites and checklist changes made in the
        // activities this fragment starts.
        refreshData()
    }

    override fun refreshData() {
        // view is null before onCreateView or after the view is destroyed; the method then does
        // nothing.
        val root = view ?: return
        renderRiskMatrix(root)
        renderFeaturedLesson(root)
        renderLessonCategories(root)
        renderLessons(root)
    }

    private fun switchMatrixTab(tab: Int) {
        // The tab is recorded before the view check, so a call without a view still takes effect
        // on the next refresh.
        matrixTab = tab
        val root = view ?: return
        root.findViewById<TextView>(R.id.ra_tab_fall).isSelected = tab == TAB_FALL
        root.findViewById<TextView>(R.id.ra_tab_cog).isSelected = tab == TAB_COG
        root.findViewById<TextView>(R.id.ra_tab_env).isSelected = tab == TAB_ENV
        refreshData()
    }

    private fun renderRiskMatrix(root: View) {
        val assessments = FallAssessmentStore.getAllAssessments()
        val cognitiveAssessments = CognitiveAssessmentStore.getAllAssessments()
        // The first list element is used as the newest record and index 1 as the previous one, so
        // the stores are expected to return newest first; no records gives null and a score of 0.
        val last = assessments.firstOrNull()
        val cognitiveLast = cognitiveAssessments.firstOrNull()
        val checked = ChecklistStore.getTotalCheckedCount()

        // 综合参考评分：跌倒分(最高30) + 认知分(最高16) + 环境未改项
        val envScore = 15 - checked
        // Fall is weighted ×3 and cognition ×2, so the top is 10×3 + 8×2 + 15 = 61. Example: fall
        // 4, cognition 3, 9 items checked gives 12 + 6 + 6 = 24, which falls in the "轻度关注" band.
        val total = (last?.totalScore ?: 0) * 3 + (cognitiveLast?.totalScore ?: 0) * 2 + envScore
        // Bands are 0–14, 15–34, 35–49 and 50 and up; the two middle bands share one badge and
        // differ only in their label.
        val (label, badgeRes) = when {
            total < 15 -> "良好" to R.drawable.bg_risk_low
            total < 35 -> "轻度关注" to R.drawable.bg_risk_mid
            total < 50 -> "中度关注" to R.drawable.bg_risk_mid
            else -> "高度关注" to R.drawable.bg_risk_high
        }
        root.findViewById<TextView>(R.id.ra_unified_score).text = "${total}分"
        root.findViewById<TextView>(R.id.ra_unified_level).apply {
            text = label
            setBackgroundResource(badgeRes)
        }
        // A missing assessment yields the string "–" through the Elvis operator, so the subtitle
        // shows a dash instead of a number.
        root.findViewById<TextView>(R.id.ra_risk_subtitle).text =
            "跌倒 ${last?.totalScore ?: "–"}/10 · 认知 ${cognitiveLast?.totalScore ?: "–"}/8 · " +
            "环境已改 $checked/15"

        val assessPanel = root.findViewById<View>(R.id.ra_panel_assess)
        val envPanel = root.findViewById<LinearLayout>(R.id.ra_panel_env)
        // The environment tab hides the assessment panel and returns early, so the compare text,
        // advice and button keep whatever the last fall or cognitive render set.
        if (matrixTab == TAB_ENV) {
            assessPanel.visibility = View.GONE
            envPanel.visibility = View.VISIBLE
            renderEnvChecklist(envPanel)
            return
        }

        assessPanel.visibility = View.VISIBLE
        envPanel.visibility = View.GONE

        val compareText = root.findViewById<TextView>(R.id.ra_assess_compare)
        val adviceText = root.findViewById<TextView>(R.id.ra_assess_advice)
        val actionBtn = root.findViewById<Button>(R.id.ra_assess_action)

        if (matrixTab == TAB_FALL) {
            // Example: newest 6 and previous 4 shows "较上次(4项) ↑2"; with one record only, the else
            // branch shows no comparison.
            val prev = assessments.getOrNull(1)
            compareText.text = when {
                last == null -> "尚未完成居家防跌倒筛查"
                prev != null -> "最新 ${last.totalScore}/10（${last.riskLevel}） · 较上次(${prev.totalScore}项) ${deltaText(last.totalScore - prev.totalScore)}"
                else -> "最新 ${last.totalScore}/10 · 风险等级：${last.riskLevel}"
            }
            // The level is matched as an exact string; null or any other value falls through to
            // the first-screening hint.
            adviceText.text = when (last?.riskLevel) {
                "高危" -> getString(R.string.fall_suggestion_high)
                "中危" -> getString(R.string.fall_suggestion_mid)
                "低危" -> getString(R.string.fall_suggestion_low)
                else -> "建议完成首次 10 项防跌倒风险筛查，识别用药与居家地面隐患。"
            }
            actionBtn.text = if (last == null) "开始跌倒筛查" else "进入分组筛查与复评"
            // The listener is replaced on every render, so the button always opens the screen for
            // the tab now showing.
            actionBtn.setOnClickListener { startActivity(Intent(requireContext(), FallAssessmentActivity::class.java)) }
        } else {
            val cogPrev = cognitiveAssessments.getOrNull(1)
            compareText.text = when {
                cognitiveLast == null -> "尚未完成认知信号观察"
                cogPrev != null -> "最新 ${cognitiveLast.totalScore}/8（${cognitiveLast.level}） · 较上次(${cogPrev.totalScore}项) ${deltaText(cognitiveLast.totalScore - cogPrev.totalScore)}"
                else -> "最新 ${cognitiveLast.totalScore}/8 · 状态：${cognitiveLast.level}"
            }
            adviceText.text = when (cognitiveLast?.level) {
                "明显下降" -> getString(R.string.cognitive_suggestion_obvious)
                "轻度下降" -> getString(R.string.cognitive_suggestion_mild)
                "认知良好" -> getString(R.string.cognitive_suggestion_good)
                else -> "建议定期记录记忆、定向与沟通状态，便于复诊评估趋势变化。"
            }
            actionBtn.text = if (cognitiveLast == null) "开始认知观察" else "进入认知筛查与复评"
            actionBtn.setOnClickListener { startActivity(Intent(requireContext(), CognitiveAssessmentActivity::class.java)) }
        }
    }

    /**
     * Turns a score change into a sign and size, e.g. 3 − 5 = −2 gives "↓2", 0 gives "持平".
     */
    private fun deltaText(diff: Int): String = when {
        diff > 0 -> "↑$diff"
        diff < 0 -> "↓${-diff}"
        else -> "持平"
    }

    /**
     * Everything is cleared and rebuilt, so each redraw starts from the store state; the section
     * keys are the ids used to read and write ChecklistStore.
     */
    private fun renderEnvChecklist(container: LinearLayout) {
        container.removeAllViews()
        val sections = listOf(
            "section_living" to ("客厅活动区" to listOf(
                "清理通道电线与地毯卷边",
                "常坐座椅稳固且带扶手",
                "常用遥控器/水杯置于易取高度"
            )),
            "section_bedroom" to ("卧室与床旁" to listOf(
                "床头设置可触及的小夜灯开关",
                "拖鞋更换为防滑闭口款",
                "床旁地面保持无杂物"
            )),
            "section_bathroom" to ("卫生间防滑" to listOf(
                "马桶及淋浴区安装L型安全扶手",
                "铺设防滑地垫并及时擦干水渍",
                "备置高度适宜的防滑洗澡椅"
            )),
            "section_corridor" to ("夜间走廊通道" to listOf(
                "安装感应地脚灯或长明微光夜灯",
                "墙面沿线加装连续安全扶手",
                "取消高门槛或粘贴醒目反光条"
            )),
            "section_entrance" to ("入户玄关区" to listOf(
                "设置稳固换鞋凳避免单脚站立",
                "雨雪天垫设吸水防滑进门垫",
                "大门旁张贴紧急联络卡"
            ))
        )

        sections.forEach { (sectionId, value) ->
            val (sectionTitle, items) = value
            val done = ChecklistStore.getSectionCheckedCount(sectionId)
            val block = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card_outline)
                val pad = dp(10)
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(8) }
            }
            block.addView(TextView(requireContext()).apply {
                // The "/3" total is written by hand and matches the three items listed in each
                // section.
                text = "${sectionTitle}（$done/3 项已完成）"
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            items.forEachIndexed { index, title ->
                val itemId = ChecklistStore.ITEM_IDS[index]
                val checkBox = CheckBox(requireContext()).apply {
                    text = title
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    // The checked state is set before the listener is attached, so showing the
                    // stored state does not trigger a toggle.
                    isChecked = ChecklistStore.isChecked(sectionId, itemId)
                    // The new checked value is ignored and the store entry is flipped, which keeps
                    // the two in step only while the box started from the stored state.
                    // refreshData then rebuilds the checklist, dropping this box, and updates the
                    // score and section counts.
                    setOnCheckedChangeListener { _, _ ->
                        ChecklistStore.toggleChecked(sectionId, itemId)
                        refreshData()
                    }
                }
                block.addView(checkBox)
            }
            container.addView(block)
        }
    }

    private fun renderFeaturedLesson(root: View) {
        val all = LessonStore.all
        // With no lessons the card keeps its previous content and click handler, because nothing
        // below runs.
        if (all.isEmpty()) return
        val lastAssessment = FallAssessmentStore.getLatestAssessment()
        val riskLevel = lastAssessment?.riskLevel
        // Every ticket not marked RESOLVED counts as an open warning.
        val openWarnings = ClinicalGuardStore.getTickets()
            .filterNot { it.status == ClinicalGuardEngine.TicketStatus.RESOLVED }

        // Warnings are matched by a substring in the metric label, not by a metric id.
        val bpOpen = openWarnings.any { it.metricLabel.contains("血压") }
        val bgOpen = openWarnings.any { it.metricLabel.contains("血糖") }

        // Priority is an open blood-pressure warning, then blood glucose, then medium or high fall
        // risk, then the default. Each choice falls back to the first lesson when its lesson id is
        // not in the store.
        val (featured, reason, imageRes) = when {
            bpOpen -> Triple(
                all.firstOrNull { it.id == "lesson_bp" } ?: all.first(),
                "风险联动推荐 · 检测到血压超阈值工单",
                R.drawable.img_lesson_illu_2
            )
            bgOpen -> Triple(
                all.firstOrNull { it.id == "lesson_glucose" } ?: all.first(),
                "风险联动推荐 · 检测到血糖超阈值工单",
                R.drawable.img_lesson_illu_1
            )
            riskLevel == "中危" || riskLevel == "高危" -> Triple(
                all.firstOrNull { it.id == "lesson_sleep" } ?: all.first(),
                "风险联动推荐 · 跌倒${riskLevel}建议优化夜间起夜",
                R.drawable.img_lesson_illu_3
            )
            else -> Triple(
                all.first(),
                "每日慢病照护精选",
                R.drawable.img_lesson_illu_1
            )
        }
        root.findViewById<TextView>(R.id.ra_featured_reason).text = reason
        root.findViewById<ImageView>(R.id.ra_featured_image).setImageResource(imageRes)
        root.findViewById<TextView>(R.id.ra_featured_title).text = featured.title
        root.findViewById<TextView>(R.id.ra_featured_summary).text = featured.summary
        // The click captures the id of the lesson chosen on this render.
        root.findViewById<View>(R.id.ra_featured_lesson_card).setOnClickListener {
            LessonDetailActivity.start(requireContext(), featured.id)
        }
    }

    private fun renderLessonCategories(root: View) {
        val categoryBox = root.findViewById<LinearLayout>(R.id.ra_lesson_categories)
        categoryBox.removeAllViews()
        // Chips run "全部", then favorites, then the store's categories in the order returned.
        listOf("全部", FAV_CATEGORY).plus(LessonStore.categories()).forEach { category ->
            val tv = TextView(requireContext()).apply {
                text = category
                textSize = 12f
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(6), dp(12), dp(6))
                setBackgroundResource(R.drawable.bg_chip_records)
                setTextColor(ContextCompat.getColorStateList(context, R.color.chip_records_text))
                // The selected flag drives the chip's background and its text color state list.
                isSelected = category == selectedCategory
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
                // A chip click redraws only the chips and the list; the risk matrix and featured
                // card stay as they are.
                setOnClickListener {
                    selectedCategory = category
                    renderLessonCategories(root)
                    renderLessons(root)
                }
            }
            categoryBox.addView(tv)
        }
    }

    private fun renderLessons(root: View) {
        val listBox = root.findViewById<LinearLayout>(R.id.ra_lesson_list)
        listBox.removeAllViews()
        val lessons = when (selectedCategory) {
            FAV_CATEGORY -> LessonStore.favorites()
            else -> LessonStore.byCategory(selectedCategory)
        }
        // An empty result, such as no favorites yet, shows a single placeholder line instead of
        // cards.
        if (lessons.isEmpty()) {
            listBox.addView(TextView(requireContext()).apply {
                text = "该分类下暂无课堂短文"
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                setPadding(0, dp(12), 0, dp(12))
            })
            return
        }
        lessons.forEach { lesson ->
            listBox.addView(LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card_outline)
                setPadding(dp(12), dp(12), dp(12), dp(12))
                isClickable = true
                isFocusable = true
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(8) }
                // Tapping anywhere on the card opens the lesson detail for that lesson id.
                setOnClickListener { LessonDetailActivity.start(requireContext(), lesson.id) }
                addView(LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(requireContext()).apply {
                        text = lesson.category
                        textSize = 11f
                        setPadding(dp(8), dp(2), dp(8), dp(2))
                        setBackgroundResource(R.drawable.bg_status_chip)
                        setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                    })
                    addView(TextView(requireContext()).apply {
                        // The favorite suffix is read when the card is built; a change made on the
                        // detail screen shows after onResume redraws.
                        val fav = if (LessonStore.isFavorite(lesson.id)) " · 已收藏" else ""
                        text = "约${lesson.readTime}分钟$fav"
                        textSize = 11f
                        setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                        setPadding(dp(8), 0, 0, 0)
                    })
                })
                addView(TextView(requireContext()).apply {
                    text = lesson.title
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding(0, dp(6), 0, dp(2))
                })
                addView(TextView(requireContext()).apply {
                    text = lesson.summary
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                })
            })
        }
    }

    /**
     * Converts dp to pixels and drops the fraction, e.g. 10 dp at density 2.75 gives 27.5, which
     * becomes 27 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
