/*
 * Drives a two-mode tab screen, medication or shift, where a segmented control only toggles which
 * container is visible. Every refresh rebuilds all four sections from the stores: the polypharmacy
 * risk banner, a weekly heat matrix of check-ins per period, a board of event and threshold
 * tickets, and the shift list with the latest handover. The only state kept here is `mode` and
 * `weekOffset`. Refreshes come from `onResume`, mode switches, week navigation and the
 * `quick_entry_changed` fragment result. Each render clears its container before adding views, so
 * repeated refreshes do not stack duplicates.
 */
package com.dalnoren.hulitong.ui.main.medshift

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.AbnormalEventActivity
import com.dalnoren.hulitong.ui.main.home.ClinicalGuardActivity
import com.dalnoren.hulitong.ui.main.home.HandoverActivity
import com.dalnoren.hulitong.ui.main.home.MedicationActivity
import com.dalnoren.hulitong.ui.main.home.ScheduleActivity
import com.dalnoren.hulitong.ui.main.rhythm.MedCheckinSheet
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.AbnormalEventStore
import com.dalnoren.hulitong.util.ClinicalGuardEngine
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.HandoverStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.ScheduleStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 用药与交接
 *
 * 「每日照护时节热力矩阵」：
 *  - 横轴：周一至周日（标记当天）；纵轴：各作息时段。
 *  - 热力强度由「打卡完成率」决定。
 */
class MedShiftFragment : Fragment(), Refreshable {

    /**
     * Only controls which of the two mode containers is visible. All sections are still rendered
     * on every refresh whatever the mode.
     */
    private var mode: Int = MODE_MED
    /**
     * Kept within [-4, 4] by the prev/next handlers. It resets to 0 when the fragment instance is
     * recreated, because it is not saved in the bundle.
     */
    private var weekOffset: Int = 0      // 0=本周，±1=上/下周

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return TabFragmentShell.inflateWrapped(
            inflater, container, R.layout.fragment_med_shift, R.drawable.bg_tab_rhythm
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_med,
            R.string.tab_promo_med_title,
            R.string.tab_promo_med_subtitle
        )

        view.findViewById<View>(R.id.ms_seg_med).setOnClickListener { switchMode(MODE_MED) }
        view.findViewById<View>(R.id.ms_seg_shift).setOnClickListener { switchMode(MODE_SHIFT) }

        view.findViewById<View>(R.id.ms_poly_banner).setOnClickListener {
            startActivity(Intent(requireContext(), ClinicalGuardActivity::class.java))
        }

        // 周矩阵的前一周 / 后一周 / 本周
        view.findViewById<View>(R.id.ms_week_prev).setOnClickListener {
            // The clamp keeps the value at -4 once it is reached, but the matrix is still redrawn
            // on each press.
            weekOffset = (weekOffset - 1).coerceAtLeast(-4)
            refreshData()
        }
        view.findViewById<View>(R.id.ms_week_next).setOnClickListener {
            weekOffset = (weekOffset + 1).coerceAtMost(4)
            refreshData()
        }
        view.findViewById<View>(R.id.ms_week_this).setOnClickListener {
            weekOffset = 0
            refreshData()
        }

        view.findViewById<Button>(R.id.ms_btn_checkin).setOnClickListener {
            // The sheet opens only when at least one medicine exists. Otherwise a short toast is
            // shown instead.
            if (!MedicineStore.hasMedicines()) {
                Toast.makeText(
                    requireContext(),
                    R.string.rhythm_matrix_no_medicine_toast,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // The sheet is shown on `childFragmentManager`, the same manager the
                // `quick_entry_changed` listener below is registered on.
                MedCheckinSheet().show(childFragmentManager)
            }
        }
        view.findViewById<Button>(R.id.ms_btn_manage_med).setOnClickListener {
            startActivity(Intent(requireContext(), MedicationActivity::class.java))
        }

        view.findViewById<View>(R.id.ms_btn_new_abnormal).setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }
        view.findViewById<View>(R.id.ms_btn_schedule).setOnClickListener {
            startActivity(Intent(requireContext(), ScheduleActivity::class.java))
        }
        view.findViewById<View>(R.id.ms_btn_handover).setOnClickListener {
            startActivity(Intent(requireContext(), HandoverActivity::class.java))
        }

        // 响应快捷录入的保存事件 → 联动刷新
        childFragmentManager.setFragmentResultListener(
            "quick_entry_changed",
            viewLifecycleOwner
        ) { _, _ -> refreshData() }

        // Calling this also runs `refreshData`, so the first render happens here. A recreated view
        // always starts in medication mode, whatever `mode` held before.
        switchMode(MODE_MED)
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        // With no view, for example after `onDestroyView`, the whole refresh is skipped silently.
        val root = view ?: return
        renderPolyBanner(root)
        renderMatrix(root)
        renderTicketBoard(root)
        renderShiftAndHandover(root)
    }

    private fun switchMode(newMode: Int) {
        mode = newMode
        // The new mode is stored before the view check, so a call without a view still changes
        // `mode`. The UI then catches up only on a later `switchMode`.
        val root = view ?: return
        val isMed = mode == MODE_MED
        root.findViewById<TextView>(R.id.ms_seg_med).isSelected = isMed
        root.findViewById<TextView>(R.id.ms_seg_shift).isSelected = !isMed
        root.findViewById<View>(R.id.ms_mode_med).visibility = if (isMed) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.ms_mode_shift).visibility = if (isMed) View.GONE else View.VISIBLE
        refreshData()
    }

    // =================================================================
    //  多重用药核查横幅
    // =================================================================
    private fun renderPolyBanner(root: View) {
        // This runs on every refresh, so the check is repeated on resume, on mode switches and on
        // each week change.
        val report = ClinicalGuardStore.runAndSavePolypharmacyCheck()
        val tag = root.findViewById<TextView>(R.id.ms_poly_risk_tag)
        tag.text = "${report.riskLevel.label} · ${report.alerts.size}项"
        // The `when` covers all three risk levels with no else branch, so adding a level to
        // `RiskLevel` forces an update here.
        tag.setBackgroundResource(when (report.riskLevel) {
            ClinicalGuardEngine.RiskLevel.HIGH -> R.drawable.bg_risk_high
            ClinicalGuardEngine.RiskLevel.MEDIUM -> R.drawable.bg_risk_mid
            ClinicalGuardEngine.RiskLevel.LOW -> R.drawable.bg_risk_low
        })
        root.findViewById<TextView>(R.id.ms_poly_subtitle).text =
            "${report.summary}  点击核查 ›"
    }

    // =================================================================
    //  周矩阵（热力图）
    // =================================================================
    /**
     * 根据 weekOffset 计算要展示的 7 天。
     * weekOffset=0 → 本周（周一~周日，且标记今日）；±1 → 前后周整周。
     */
    private fun buildWeekDays(): Pair<String, List<WeekDay>> {
        // With the week starting on Monday, setting `DAY_OF_WEEK` to Monday moves the calendar to
        // this week's Monday. It is then shifted by whole weeks; for example, `weekOffset` = -1
        // gives the previous Monday.
        val cal = Calendar.getInstance().apply {
            firstDayOfWeek = Calendar.MONDAY
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            add(Calendar.DAY_OF_YEAR, weekOffset * 7)
        }
        val sdf = SimpleDateFormat("M月d日", Locale.getDefault())
        // The end date is taken from a clone plus 6 days, so `cal` stays on Monday for the day
        // loop below.
        val weekLabel = "${sdf.format(cal.time)} - ${sdf.format((cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 6) }.time)}"

        val todayCal = Calendar.getInstance()
        // Keys are zero-padded `yyyy-MM-dd` strings, so plain string comparison follows date
        // order. `isFuture` relies on this with `key > todayKey`.
        val todayKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(todayCal.time)
        val week = listOf("一", "二", "三", "四", "五", "六", "日")
        val keyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val days = (0..6).map { i ->
            val d = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, i) }
            val key = keyFmt.format(d.time)
            // `DAY_OF_WEEK` runs from 1 (Sunday) to 7 (Saturday). Adding 5 mod 7 maps Monday (2)
            // to index 0, 一, and Sunday (1) to index 6, 日.
            val weekdayLabel = week[(d.get(Calendar.DAY_OF_WEEK) + 5) % 7]
            WeekDay(
                weekday = weekdayLabel,
                isoDate = key,
                isToday = key == todayKey,
                isFuture = key > todayKey
            )
        }
        return weekLabel to days
    }

    /**
     * 渲染照护时节热力矩阵。
     *
     * 横轴：一~日（7 列；今日那一列文字高亮）
     * 纵轴：各作息时段（MedicineStore.PERIODS）
     * 热力强度：该时段已打卡数 / 该时段应打卡总数（钳到 [0,100]%）
     */
    private fun renderMatrix(root: View) {
        // The label shows the Monday–Sunday range, and `days` holds the seven `WeekDay` entries in
        // Monday-first order.
        val (weekLabel, days) = buildWeekDays()
        root.findViewById<TextView>(R.id.ms_week_label).text = weekLabel
        // 非本周时显示「回到本周」按钮
        root.findViewById<View>(R.id.ms_week_this).visibility =
            if (weekOffset == 0) View.GONE else View.VISIBLE

        val header = root.findViewById<LinearLayout>(R.id.ms_matrix_header)
        val body = root.findViewById<LinearLayout>(R.id.ms_matrix_body)
        val empty = root.findViewById<TextView>(R.id.ms_matrix_empty)
        val compliance = root.findViewById<TextView>(R.id.ms_matrix_compliance)

        // Both containers are rebuilt from scratch on every refresh, including the early return
        // below, which leaves them empty.
        header.removeAllViews()
        body.removeAllViews()

        // 应打卡总格数（所有时段相加）
        val expectedByPeriod = MedicineStore.getTotalSlotsByPeriod()
        // 所有时段都没有应打卡项时当作「无药」处理
        val expectedPerDayTotal = expectedByPeriod.values.sum()
        // No expected slots in any period means there is nothing to measure. In that case only the
        // empty hint is shown, and the compliance text is hidden.
        if (expectedPerDayTotal == 0) {
            empty.visibility = View.VISIBLE
            compliance.visibility = View.GONE
            return
        }
        empty.visibility = View.GONE
        compliance.visibility = View.VISIBLE

        // 顶部汇总：本周平均完成率（仅把「今日及以前」算入，避免未来空白稀释）
        val solidDays = days.count { !it.isFuture }.coerceAtLeast(1)
        // This sums check-ins over all seven days, future days included. The divisor, however,
        // counts only today and earlier days.
        val weekDone = days.sumOf { d ->
            MedicineStore.getCheckinByPeriodForDate(d.isoDate).values.sum()
        }
        // Integer percent, truncated. For example, 4 slots per day, 3 elapsed days and 9 check-ins
        // give 900 / 12 = 75. `solidDays` is at least 1, so a fully future week never divides by
        // zero.
        val weekRate = ((weekDone * 100) / (expectedPerDayTotal * solidDays))
            .coerceIn(0, 100)
        compliance.text = getString(R.string.rhythm_matrix_compliance_fmt, weekRate)

        // ── 表头：左侧时段列占位 + 周一~日 7 列 ──
        // 左标签列（无标题，列宽与 row 一致）
        header.addView(matrixCell(
            weight = 0f, widthDp = 40, heightDp = 20, text = "",
            highlight = false, bgRes = 0
        ))
        // One weighted header cell per day. Today's label uses the highlight colour.
        days.forEach { d ->
            header.addView(matrixCell(
                weight = 1f, widthDp = 0, heightDp = 20,
                text = d.weekday, highlight = d.isToday, bgRes = 0
            ))
        }

        // ── 各时段行 ──
        // 热力色阶：0 / 1~25 / ~50 / ~75 / 更高
        val heatLevels = listOf(
            R.drawable.bg_heat_l0,
            R.drawable.bg_heat_l1,
            R.drawable.bg_heat_l2,
            R.drawable.bg_heat_l3,
            R.drawable.bg_heat_l4
        )
        // One row per entry of `PERIODS`, in that order. Periods missing from `expectedByPeriod`
        // still get a row.
        MedicineStore.PERIODS.forEach { period ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(5) }
            }
            // A period with no expected slots gets 0% in every cell and shows no text.
            val myExpected = expectedByPeriod[period] ?: 0
            // 左列：时段名
            row.addView(matrixCell(
                weight = 0f, widthDp = 40, heightDp = 28,
                text = period, highlight = false, bgRes = 0
            ))
            // 7 列热力块
            days.forEach { d ->
                val daily = MedicineStore.getCheckinByPeriodForDate(d.isoDate)
                // The per-date map is fetched again for every period and day cell. Periods with no
                // check-ins count as 0.
                val myDone = daily[period] ?: 0
                // Integer percent, clamped to 0–100. For example, 1 of 3 gives 33, which selects
                // level 2 (26–50). Extra check-ins above the expected count cap at 100.
                val pct = if (myExpected <= 0) 0
                else ((myDone * 100) / myExpected).coerceIn(0, 100)
                // Bands: 0 → l0, 1–25 → l1, 26–50 → l2, 51–75 → l3, 76–100 → l4.
                val bg = when {
                    pct <= 0 -> heatLevels[0]
                    pct <= 25 -> heatLevels[1]
                    pct <= 50 -> heatLevels[2]
                    pct <= 75 -> heatLevels[3]
                    else -> heatLevels[4]
                }
                // The cell shows "done/expected", such as "2/3", only when something was checked
                // in. Today's column is highlighted here as well.
                row.addView(matrixCell(
                    weight = 1f, widthDp = 0, heightDp = 28,
                    text = if (myExpected > 0 && myDone > 0) "$myDone/$myExpected" else "",
                    highlight = d.isToday,
                    bgRes = bg
                ))
            }
            body.addView(row)
        }
    }

    /**
     * 构造一个等高的热力格（或表头文字）。
     * @param weight >0 表示按比例分配；=0 表示按固定宽度（widthDp）
     */
    private fun matrixCell(
        weight: Float, widthDp: Int, heightDp: Int,
        text: String, highlight: Boolean, bgRes: Int
    ): TextView {
        // Shared by the header and body rows so that columns line up. Both use a fixed 40dp first
        // cell and equal-weight day cells.
        return TextView(requireContext()).apply {
            this.text = text
            this.textSize = 11f
            this.gravity = Gravity.CENTER
            setTextColor(
                ContextCompat.getColor(
                    context,
                    if (highlight) R.color.primary_dark else R.color.text_dark
                )
            )
            // A `bgRes` of 0 means no background, which is used for label and header cells.
            if (bgRes != 0) setBackgroundResource(bgRes)
            // Weighted cells get width 0 so the weight decides their share. Fixed cells use
            // `widthDp`. Only weighted cells get 3dp side margins.
            layoutParams = LinearLayout.LayoutParams(
                if (weight > 0f) 0 else dp(widthDp),
                dp(heightDp),
                weight
            ).apply {
                if (weight > 0f) {
                    marginStart = dp(3)
                    marginEnd = dp(3)
                }
            }
        }
    }

    /**
     * `isoDate` is the `yyyy-MM-dd` key passed to `MedicineStore`. `isToday` drives highlighting,
     * and `isFuture` excludes the day from the weekly rate's divisor.
     */
    private data class WeekDay(
        val weekday: String,
        val isoDate: String,
        val isToday: Boolean,
        val isFuture: Boolean
    )

    // =================================================================
    //  护理任务工单看板
    // =================================================================
    private fun renderTicketBoard(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.ms_ticket_board_container)
        /**
         * This is cleared on every refresh because the whole board is rebuilt below.
         */
        container.removeAllViews()

        val abnormalRecords = AbnormalEventStore.getAllRecords()
        val thresholdTickets = ClinicalGuardStore.getTickets()

        /**
         * Each bucket merges two record status strings with one ticket status. A record whose
         * status matches none of the six strings is counted in no column.
         */
        val openCount = abnormalRecords.count { it.status == "关注" || it.status == "待处置" } +
                thresholdTickets.count { it.status == ClinicalGuardEngine.TicketStatus.OPEN }
        val followCount = abnormalRecords.count { it.status == "需跟进" || it.status == "跟踪中" } +
                thresholdTickets.count { it.status == ClinicalGuardEngine.TicketStatus.FOLLOWING }
        val doneCount = abnormalRecords.count { it.status == "已处理" || it.status == "已闭环" } +
                thresholdTickets.count { it.status == ClinicalGuardEngine.TicketStatus.RESOLVED }

        val statusRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10) }
        }
        statusRow.addView(statusCol("待处置", openCount, R.color.error))
        statusRow.addView(statusCol("跟踪中", followCount, R.color.warning))
        statusRow.addView(statusCol("已闭环", doneCount, R.color.success))
        container.addView(statusRow)

        /**
         * Takes the first three records in the order the store returns them. Tickets are limited
         * to two further down.
         */
        val recentRecords = abnormalRecords.take(3)
        /**
         * The empty hint appears only when there are neither records nor tickets. With tickets but
         * no records, only the ticket lines are shown.
         */
        if (recentRecords.isEmpty() && thresholdTickets.isEmpty()) {
            val emptyTv = TextView(requireContext()).apply {
                text = "暂无异常事件或阈值预警工单，点击右上角「管理工单」可新建异常工单。"
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.text_gray))
            }
            container.addView(emptyTv)
        } else {
            recentRecords.forEach { r ->
                val item = TextView(requireContext()).apply {
                    text = "[${r.status}] ${r.type}：${r.desc}"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    setPadding(0, dp(4), 0, dp(4))
                }
                container.addView(item)
            }
            thresholdTickets.take(2).forEach { t ->
                val item = TextView(requireContext()).apply {
                    text = "[${t.status.label}] ${t.metricLabel} · ${t.measuredText}"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                    setPadding(0, dp(4), 0, dp(4))
                }
                container.addView(item)
            }
        }
    }

    /**
     * Builds one equal-weight column with the bold count in `colorRes` above a grey label. The
     * three columns share the row width evenly.
     */
    private fun statusCol(label: String, count: Int, colorRes: Int): LinearLayout {
        val col = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_card_outline)
            setPadding(dp(8), dp(8), dp(8), dp(8))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply {
                    marginStart = dp(3)
                    marginEnd = dp(3)
                }
        }
        col.addView(TextView(col.context).apply {
            text = count.toString()
            textSize = 17f
            setTextColor(ContextCompat.getColor(context, colorRes))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        col.addView(TextView(col.context).apply {
            text = label
            textSize = 11f
            setTextColor(ContextCompat.getColor(context, R.color.text_gray))
        })
        return col
    }

    // =================================================================
    //  排班 + 交接
    // =================================================================
    private fun renderShiftAndHandover(root: View) {
        val shiftContainer = root.findViewById<LinearLayout>(R.id.ms_shift_list_container)
        shiftContainer.removeAllViews()

        // Shows at most four schedules, in the store's order. No date filtering is done here.
        val shifts = ScheduleStore.getAllSchedules().take(4)
        if (shifts.isEmpty()) {
            val empty = TextView(requireContext()).apply {
                text = "暂无近期白班/夜班排班，点击「排班管理」安排照护班次。"
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_gray))
            }
            shiftContainer.addView(empty)
        } else {
            shifts.forEach {
                val tv = TextView(requireContext()).apply {
                    // The note is appended in full-width parentheses only when it is not blank.
                    val noteSuffix = if (it.note.isNotBlank()) "（${it.note}）" else ""
                    text = "${it.date} · ${it.shift} · ${it.caregiverName}$noteSuffix"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    setPadding(0, dp(3), 0, dp(3))
                }
                shiftContainer.addView(tv)
            }
        }

        // Uses the first record the store returns as "latest". Ordering is left entirely to
        // `HandoverStore`.
        val latestHandover = HandoverStore.getAllRecords().firstOrNull()
        val latestTv = root.findViewById<TextView>(R.id.ms_handover_latest)
        latestTv.text = if (latestHandover == null) {
            "最新交接摘要：暂无交接记录"
        } else {
            // A blank caregiver name falls back to a generic placeholder. The follow-up line is
            // added on a new line only when it is not blank.
            val who = latestHandover.caregiverName.ifBlank { "当班照护者" }
            val followupSuffix = if (latestHandover.followup.isNotBlank()) "\n待跟进：${latestHandover.followup}" else ""
            "最新交接（$who）：${latestHandover.keyPoints}$followupSuffix"
        }
    }

    /**
     * Converts dp to pixels and truncates. For example, 5dp at density 2.75 gives 13px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        // Values for `mode`. Only `MODE_MED` shows the medication container; any other value shows
        // the shift container.
        private const val MODE_MED = 0
        private const val MODE_SHIFT = 1
    }
}
