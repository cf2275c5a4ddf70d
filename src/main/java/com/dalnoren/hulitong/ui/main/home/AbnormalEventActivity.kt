/*
 * Shows a board of abnormal clinical event tickets read from AbnormalEventStore, with a
 * collapsible form for filing new ones and buttons that move each ticket through three states.
 * onCreate wires the chip groups, the save button and the filter tabs, then draws the board once.
 * Every action that changes the store (save, advance, follow-up, delete) calls renderBoard again,
 * which rereads every record and rebuilds the counters and cards from scratch. The chosen event
 * type, status and filter live in fields that click listeners write and that onSave and
 * renderBoard read. Statuses are compared only after AbnormalEventStore.normalizeStatus.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AbnormalEventStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 临床异常事件独立工单中心：新建上报与列表共用同一套工单流程。
 */
class AbnormalEventActivity : AppCompatActivity() {

    /**
     * These defaults match index 0 of each chip list, and bindChipGroup reassigns them in onCreate
     * through its default callback.
     */
    private var selectedEventType = "跌倒"
    private var selectedStatus = "待处置"
    /**
     * A null value stands for the "all" tab, and renderBoard then shows every record unfiltered.
     */
    private var activeFilter: String? = null

    /**
     * These are assigned in onCreate right after setContentView, so reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var etDesc: EditText
    private lateinit var etFollowup: EditText
    private lateinit var tvStats: TextView
    private lateinit var formCard: View

    /**
     * The lookup runs lazily on first use, which is bindChipGroup in onCreate after the layout has
     * been inflated; each pair maps a chip view to the type string stored in a record.
     */
    private val eventChips by lazy {
        listOf(
            findViewById<TextView>(R.id.abnormal_chip_fall) to "跌倒",
            findViewById<TextView>(R.id.abnormal_chip_choking) to "呛咳",
            findViewById<TextView>(R.id.abnormal_chip_wandering) to "走失倾向",
            findViewById<TextView>(R.id.abnormal_chip_emotion) to "情绪激动",
            findViewById<TextView>(R.id.abnormal_chip_drug) to "用药异常",
            findViewById<TextView>(R.id.abnormal_chip_other) to "其他"
        )
    }

    /**
     * Each pair maps a chip to the status that a newly saved ticket starts in.
     */
    private val statusChips by lazy {
        listOf(
            findViewById<TextView>(R.id.abnormal_status_attention) to "待处置",
            findViewById<TextView>(R.id.abnormal_status_follow) to "跟踪中",
            findViewById<TextView>(R.id.abnormal_status_done) to "已闭环"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abnormal_event)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        etDesc = findViewById(R.id.et_desc)
        etFollowup = findViewById(R.id.et_followup)
        tvStats = findViewById(R.id.tv_stats)
        formCard = findViewById(R.id.card_new_ticket_form)

        // The button toggles the form between VISIBLE and GONE, and onSave also hides it after a
        // successful save.
        findViewById<View>(R.id.btn_toggle_new_ticket).setOnClickListener {
            formCard.visibility = if (formCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Index 0 makes 跌倒 and 待处置 the initial choices.
        bindChipGroup(eventChips, 0) { selectedEventType = it }
        bindChipGroup(statusChips, 0) { selectedStatus = it }

        findViewById<Button>(R.id.btn_save).setOnClickListener { onSave() }

        setupFilterTabs()
        renderBoard()
    }

    /**
     * Makes a list of chips act as a single-choice group. It preselects defaultIndex and reports
     * that value at once, and on each click it marks only the clicked chip selected and reports
     * that chip's value. If defaultIndex is outside the list, nothing is preselected and
     * onSelected is not called until the first click.
     */
    private fun bindChipGroup(
        chips: List<Pair<TextView, String>>,
        defaultIndex: Int,
        onSelected: (String) -> Unit
    ) {
        chips.forEachIndexed { i, (view, value) ->
            view.isSelected = i == defaultIndex
            if (i == defaultIndex) onSelected(value)
            view.setOnClickListener {
                // The loop compares each index with the captured index i of the clicked chip, so
                // every other chip is cleared.
                chips.forEachIndexed { idx, (v, _) -> v.isSelected = idx == i }
                onSelected(value)
            }
        }
    }

    /**
     * Each tab carries a filter key, with null for "all". A click stores the key, refreshes the
     * highlight and redraws the board. The final updateTabs call highlights the "all" tab, because
     * activeFilter starts as null.
     */
    private fun setupFilterTabs() {
        val tabs = listOf(
            findViewById<TextView>(R.id.ab_tab_all) to null,
            findViewById<TextView>(R.id.ab_tab_open) to "待处置",
            findViewById<TextView>(R.id.ab_tab_following) to "跟踪中",
            findViewById<TextView>(R.id.ab_tab_resolved) to "已闭环"
        )
        tabs.forEach { (tab, key) ->
            tab.setOnClickListener {
                activeFilter = key
                updateTabs(tabs)
                renderBoard()
            }
        }
        updateTabs(tabs)
    }

    private fun updateTabs(tabs: List<Pair<TextView, String?>>) {
        // A tab is highlighted when its key equals activeFilter, and null == null selects the
        // "all" tab.
        tabs.forEach { (tab, key) ->
            tab.isSelected = activeFilter == key
        }
    }

    /**
     * The trimmed description is required; a blank one shows a toast, focuses the field and stores
     * nothing. Otherwise the record takes the current chip choices and the trimmed follow-up,
     * which may be empty. The form is then cleared and hidden and the board redrawn.
     */
    private fun onSave() {
        val desc = etDesc.text.toString().trim()
        if (desc.isBlank()) {
            Toast.makeText(this, R.string.abnormal_toast_desc_required, Toast.LENGTH_SHORT).show()
            etDesc.requestFocus()
            return
        }
        AbnormalEventStore.addRecord(
            AbnormalEventStore.AbnormalEventRecord(
                type = selectedEventType,
                status = selectedStatus,
                desc = desc,
                followup = etFollowup.text.toString().trim()
            )
        )
        Toast.makeText(this, R.string.abnormal_toast_saved, Toast.LENGTH_SHORT).show()
        // Only the text fields are cleared; the chip selections stay, so the next ticket starts
        // with the same type and status.
        etDesc.setText("")
        etFollowup.setText("")
        formCard.visibility = View.GONE
        renderBoard()
    }

    /**
     * The three counters cover all records whatever the filter, while the cards show only the
     * filtered list. For example, records with two 待处置, one 跟踪中 and two 已闭环 give counts 2/1/2 and
     * pass 5 and 3 to the stats string. A status matching none of the three counts toward the
     * total only.
     */
    private fun renderBoard() {
        val all = AbnormalEventStore.getAllRecords()
        val open = all.count { AbnormalEventStore.normalizeStatus(it.status) == "待处置" }
        val following = all.count { AbnormalEventStore.normalizeStatus(it.status) == "跟踪中" }
        val resolved = all.count { AbnormalEventStore.normalizeStatus(it.status) == "已闭环" }
        findViewById<TextView>(R.id.tv_count_open).text = open.toString()
        findViewById<TextView>(R.id.tv_count_following).text = following.toString()
        findViewById<TextView>(R.id.tv_count_resolved).text = resolved.toString()
        tvStats.text = getString(R.string.abnormal_stats, all.size, open + following)

        val list = all.filter {
            activeFilter == null || AbnormalEventStore.normalizeStatus(it.status) == activeFilter
        }

        val board = findViewById<LinearLayout>(R.id.ll_ticket_board)
        // Clearing first keeps repeated redraws from stacking duplicate cards.
        board.removeAllViews()

        // The empty-state card appears whenever the filtered list is empty, even if other records
        // exist, and the return skips card building.
        if (list.isEmpty()) {
            board.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                val pad = dp(18)
                setPadding(pad, pad, pad, pad)
                addView(TextView(context).apply {
                    text = "当前筛选下暂无临床异常事件工单"
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                })
                addView(TextView(context).apply {
                    text = "点击右上角「+ 新建工单」即可登记跌倒、呛咳、用药异常并跟踪闭环。"
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                    setPadding(0, dp(4), 0, 0)
                })
            })
            return
        }

        // One formatter is shared by all cards of a render; it shows no year, and createdAt is
        // passed to Date(Long) as epoch milliseconds.
        val dateFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        list.forEach { rec ->
            val status = AbnormalEventStore.normalizeStatus(rec.status)
            board.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                val pad = dp(14)
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10) }

                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(context).apply {
                        text = "${rec.type} · ${dateFmt.format(Date(rec.createdAt))}"
                        textSize = 14f
                        setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                        // A width of 0 with weight 1 lets the title fill the remaining width, so
                        // the badge sits at the right edge.
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    })
                    addView(TextView(context).apply {
                        text = status
                        textSize = 11f
                        setPadding(dp(8), dp(3), dp(8), dp(3))
                        // Any status other than the two open states gets the low-risk background.
                        setBackgroundResource(
                            when (status) {
                                "待处置" -> R.drawable.bg_risk_high
                                "跟踪中" -> R.drawable.bg_risk_mid
                                else -> R.drawable.bg_risk_low
                            }
                        )
                        setTextColor(ContextCompat.getColor(context, R.color.white))
                    })
                })

                addView(TextView(context).apply {
                    text = rec.desc
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    setPadding(0, dp(6), 0, 0)
                })

                // The follow-up line is added only when there is non-blank follow-up text.
                if (rec.followup.isNotBlank()) {
                    addView(TextView(context).apply {
                        text = "跟进记录：${rec.followup}"
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                        setPadding(0, dp(4), 0, 0)
                    })
                }

                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(10) }

                    // The advance cycle is 待处置 → 跟踪中 → 已闭环 → 待处置; any other normalized status
                    // falls to else and reopens as 待处置.
                    val nextStatus = when (status) {
                        "待处置" -> "跟踪中"
                        "跟踪中" -> "已闭环"
                        else -> "待处置"
                    }
                    val advanceLabel = when (status) {
                        "待处置" -> "推进至跟踪中"
                        "跟踪中" -> "推进至已闭环"
                        else -> "重新开启"
                    }
                    addView(TextView(context).apply {
                        text = advanceLabel
                        textSize = 12f
                        setPadding(dp(12), dp(6), dp(12), dp(6))
                        setBackgroundResource(R.drawable.bg_records_chip_selected)
                        setTextColor(ContextCompat.getColor(context, R.color.white))
                        setOnClickListener {
                            // The call passes only the id and the next status, with no follow-up
                            // text, and the redraw then shows the new state.
                            AbnormalEventStore.updateRecordStatusAndFollowup(rec.id, nextStatus)
                            renderBoard()
                        }
                    })
                    addView(TextView(context).apply {
                        text = "补充跟进"
                        textSize = 12f
                        setPadding(dp(12), dp(6), dp(12), dp(6))
                        setBackgroundResource(R.drawable.bg_status_chip)
                        setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { marginStart = dp(8) }
                        setOnClickListener { showFollowupModal(rec, status) }
                    })
                    // The weighted zero-width spacer pushes the delete link to the right end of
                    // the row.
                    addView(View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                    })
                    addView(TextView(context).apply {
                        text = "删除"
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(context, R.color.error))
                        setPadding(dp(8), dp(6), dp(4), dp(6))
                        setOnClickListener {
                            // The record is deleted at once, with no confirmation, and the board
                            // is redrawn.
                            AbnormalEventStore.deleteRecord(rec.id)
                            renderBoard()
                        }
                    })
                })
            })
        }
    }

    /**
     * The dialog prefills the current follow-up, and Save replaces it with the trimmed text, which
     * may be empty. Saving moves a 待处置 ticket to 跟踪中; any other status is kept, so an 已闭环 ticket
     * stays closed. Cancel changes nothing.
     */
    private fun showFollowupModal(rec: AbnormalEventStore.AbnormalEventRecord, currentStatus: String) {
        val edit = EditText(this).apply {
            hint = "记录处置措施、家属沟通或医生建议"
            setText(rec.followup)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        AlertDialog.Builder(this)
            .setTitle("补充临床跟进说明")
            .setView(edit)
            .setPositiveButton("保存") { _, _ ->
                val nextStatus = if (currentStatus == "待处置") "跟踪中" else currentStatus
                AbnormalEventStore.updateRecordStatusAndFollowup(
                    rec.id,
                    nextStatus,
                    edit.text.toString().trim()
                )
                renderBoard()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * This converts dp to pixels, truncating the result: at a density of 2.75, dp(14) = 38.5,
     * which becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
