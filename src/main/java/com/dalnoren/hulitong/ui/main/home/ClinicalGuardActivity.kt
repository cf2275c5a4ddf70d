/*
 * Shows a clinical guard screen with two panels: one checks the medicines a person takes together
 * for risk, and the other keeps vital-sign thresholds and the warning tickets raised against them.
 * The data lives in ClinicalGuardStore and MedicineStore. Every user action writes to a store and
 * then calls renderAll, which clears the dynamic containers and builds them again from the store.
 * Views are bound in onCreate before the first switchTab, because every render step reads those
 * lateinit fields. A sync button runs the snapshot call in lifecycleScope and redraws when it
 * returns.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.widget.TabPageBackground
import com.dalnoren.hulitong.util.ClinicalGuardEngine
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.MockClinicalSyncRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One activity hosts both tabs. Opening it with EXTRA_TAB set to TAB_THRESHOLD starts it on the
 * threshold panel.
 */
class ClinicalGuardActivity : AppCompatActivity() {

    private lateinit var tabPoly: TextView
    private lateinit var tabThreshold: TextView
    private lateinit var panelPoly: View
    private lateinit var panelThreshold: View
    private lateinit var tvSyncBadge: TextView
    /**
     * Any value other than TAB_POLY selects the threshold panel in switchTab. For example, an
     * extra of 5 shows the threshold panel, not an empty screen.
     */
    private var activeTab = TAB_POLY
    /**
     * A null value means "all statuses". It is only changed by the filter chips set up in
     * setupTicketFilters, and the chip state is derived from it.
     */
    private var ticketFilter: ClinicalGuardEngine.TicketStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated without a parent so that TabPageBackground.wrap can place it
        // inside its own container. The findViewById calls below still find these views because
        // the wrapped tree becomes the content view.
        val content = layoutInflater.inflate(R.layout.activity_clinical_guard, null, false)
        setContentView(TabPageBackground.wrap(content, R.drawable.bg_tab_stream))

        // The tab comes from the launching intent and defaults to the polypharmacy panel when the
        // extra is missing.
        activeTab = intent.getIntExtra(EXTRA_TAB, TAB_POLY)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        tabPoly = findViewById(R.id.cg_tab_poly)
        tabThreshold = findViewById(R.id.cg_tab_threshold)
        panelPoly = findViewById(R.id.panel_poly)
        panelThreshold = findViewById(R.id.panel_threshold)
        tvSyncBadge = findViewById(R.id.tv_sync_badge)

        tabPoly.setOnClickListener { switchTab(TAB_POLY) }
        tabThreshold.setOnClickListener { switchTab(TAB_THRESHOLD) }

        // Edits to the medicine list made in MedicationActivity show up here on return, because
        // onResume calls renderAll.
        findViewById<View>(R.id.btn_manage_meds).setOnClickListener {
            startActivity(Intent(this, MedicationActivity::class.java))
        }

        findViewById<Button>(R.id.btn_sync_guard).setOnClickListener {
            triggerSyncSnapshot()
        }

        // The threshold fields are filled once from the saved values here and are not refilled on
        // resume. setupTicketFilters must set the initial chip state before the first render
        // filters the tickets.
        setupThresholdInputs()
        setupTicketFilters()
        // switchTab ends in renderAll, so on a fresh start the screen renders here and again in
        // onResume.
        switchTab(activeTab)
    }

    /**
     * Rebuilding on every resume keeps the screen current after other screens change medicines,
     * vitals or tickets.
     */
    override fun onResume() {
        super.onResume()
        renderAll()
    }

    /**
     * Only one panel is VISIBLE at a time. Both tabs' selected flags are set from the same
     * boolean, so exactly one tab looks selected.
     */
    private fun switchTab(tab: Int) {
        activeTab = tab
        val poly = tab == TAB_POLY
        tabPoly.isSelected = poly
        tabThreshold.isSelected = !poly
        panelPoly.visibility = if (poly) View.VISIBLE else View.GONE
        panelThreshold.visibility = if (poly) View.GONE else View.VISIBLE
        // Both panels are rebuilt even though one of them is hidden, because renderAll does not
        // look at activeTab.
        renderAll()
    }

    /**
     * Draws the sync badge, the polypharmacy panel and the ticket list, in that order. Chips,
     * buttons and dialogs call it after each store write so that every view reflects the new
     * state.
     */
    internal fun renderAll() {
        renderSyncBadge()
        renderPolypharmacyTab()
        renderThresholdTickets()
    }

    /**
     * The badge shows "done" only when the stored state is exactly "SYNCED" and a receipt id is
     * present. Any other state, or a blank receipt, falls back to the pending style.
     */
    private fun renderSyncBadge() {
        val state = ClinicalGuardStore.getSyncState()
        val receipt = ClinicalGuardStore.getSyncReceiptId()
        if (state == ClinicalGuardStore.SYNC_SYNCED && receipt.isNotBlank()) {
            tvSyncBadge.text = getString(R.string.cg_sync_done_fmt, receipt)
            tvSyncBadge.setBackgroundResource(R.drawable.bg_risk_low)
            tvSyncBadge.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            tvSyncBadge.setText(R.string.cg_sync_pending)
            tvSyncBadge.setBackgroundResource(R.drawable.bg_status_chip)
            tvSyncBadge.setTextColor(ContextCompat.getColor(this, R.color.primary_dark))
        }
    }

    private fun renderPolypharmacyTab() {
        // The check is run and saved through the store on every render, so alerts and care points
        // always match the current medicines and tags.
        val report = ClinicalGuardStore.runAndSavePolypharmacyCheck()

        val badge = findViewById<TextView>(R.id.tv_poly_risk_badge)
        badge.text = report.riskLevel.label
        // The when expression covers every RiskLevel, so adding a new level will fail to compile
        // until it is given a drawable here.
        badge.setBackgroundResource(
            when (report.riskLevel) {
                ClinicalGuardEngine.RiskLevel.HIGH -> R.drawable.bg_risk_high
                ClinicalGuardEngine.RiskLevel.MEDIUM -> R.drawable.bg_risk_mid
                ClinicalGuardEngine.RiskLevel.LOW -> R.drawable.bg_risk_low
            },
        )

        findViewById<TextView>(R.id.tv_poly_summary).text = report.summary

        val receiptId = ClinicalGuardStore.getSyncReceiptId()
        val syncTime = ClinicalGuardStore.getSyncTime()
        val receiptInfo = findViewById<TextView>(R.id.tv_poly_receipt_info)
        // Receipt details appear only when there is a receipt id and a positive sync time. The
        // time is formatted in the device locale as month-day hour:minute, and the raw sync state
        // string is shown in parentheses.
        receiptInfo.text = if (receiptId.isNotBlank() && syncTime > 0L) {
            "最近归档回执：$receiptId · ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(syncTime))}（${ClinicalGuardStore.getSyncState()}）"
        } else {
            "当前核查状态：本地实时评估（尚未生成归档回执）"
        }

        renderMedicineTags()
        renderInteractionAlerts(report)
        renderCareChecklist(report)
    }

    /**
     * Builds one card per medicine. Each card lists every MedTag as a chip, and chips already
     * tagged for that medicine are drawn as selected.
     */
    private fun renderMedicineTags() {
        val container = findViewById<LinearLayout>(R.id.ll_med_tag_list)
        // Views are cleared first because this runs on every renderAll. Without the clear, the
        // cards would pile up.
        container.removeAllViews()
        val meds = MedicineStore.getMedicineList()
        // With no medicines, a hint is shown instead of cards and the method returns early.
        if (meds.isEmpty()) {
            container.addView(
                TextView(this).apply {
                    text = "暂无在服药品，点击右上角「+ 管理药品」录入后即可进行联合核查。"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                },
            )
            return
        }
        val tags = ClinicalGuardEngine.MedTag.values().toList()
        meds.forEach { med ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card_outline)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(8) }
            }
            card.addView(
                TextView(this).apply {
                    text = buildString {
                        append(med.name)
                        // The dosage is added only when it is not blank, which avoids a trailing
                        // separator.
                        if (med.dosage.isNotBlank()) append(" · ${med.dosage}")
                    }
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    setTypeface(typeface, Typeface.BOLD)
                },
            )
            val selected = ClinicalGuardStore.getTagsForMedicine(med)
            // The tags are split into rows of three. Seven tags, for example, give rows of 3, 3
            // and 1.
            tags.chunked(3).forEach { rowTags ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(6) }
                }
                rowTags.forEach { tag ->
                    val chip = TextView(this).apply {
                        text = tag.label
                        textSize = 11f
                        gravity = Gravity.CENTER
                        setPadding(dp(8), dp(4), dp(8), dp(4))
                        val isSelected = tag in selected
                        setBackgroundResource(
                            if (isSelected) R.drawable.bg_records_chip_selected else R.drawable.bg_records_chip_unselected,
                        )
                        setTextColor(
                            ContextCompat.getColor(
                                context,
                                if (isSelected) R.color.white else R.color.text_dark,
                            ),
                        )
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { marginEnd = dp(6) }
                        // Toggling a tag then calling renderAll reruns the polypharmacy check, so
                        // the alerts and checklist update to match the new tags at once.
                        setOnClickListener {
                            ClinicalGuardStore.toggleMedTag(med, tag)
                            renderAll()
                        }
                    }
                    row.addView(chip)
                }
                card.addView(row)
            }
            container.addView(card)
        }
    }

    /**
     * Shows one tinted card per alert, or a single success line when the report has no alerts.
     */
    private fun renderInteractionAlerts(report: ClinicalGuardEngine.PolypharmacyReport) {
        val container = findViewById<LinearLayout>(R.id.ll_interaction_alerts)
        container.removeAllViews()
        if (report.alerts.isEmpty()) {
            container.addView(
                TextView(this).apply {
                    text = "未触发多药联用禁忌或高危相互作用规则。"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.success))
                },
            )
            return
        }
        report.alerts.forEach { alert ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // The background tint follows the alert severity. Only HIGH alerts also switch the
                // title text to the error color.
                setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        when (alert.severity) {
                            ClinicalGuardEngine.RiskLevel.HIGH -> R.color.alert_tint_high
                            ClinicalGuardEngine.RiskLevel.MEDIUM -> R.color.alert_tint_mid
                            ClinicalGuardEngine.RiskLevel.LOW -> R.color.alert_tint_low
                        },
                    ),
                )
                setPadding(dp(12), dp(12), dp(12), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(8) }
            }
            card.addView(
                TextView(this).apply {
                    text = "[${alert.severity.label}] ${alert.title}"
                    textSize = 14f
                    setTextColor(
                        ContextCompat.getColor(
                            context,
                            if (alert.severity == ClinicalGuardEngine.RiskLevel.HIGH) R.color.error else R.color.text_dark,
                        ),
                    )
                    setTypeface(typeface, Typeface.BOLD)
                },
            )
            // The "involved medicines" line is left out when the alert names no medicines.
            if (alert.involvedMeds.isNotEmpty()) {
                card.addView(
                    TextView(this).apply {
                        text = "涉及药品：${alert.involvedMeds.joinToString("、")}"
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                        setPadding(0, dp(4), 0, 0)
                    },
                )
            }
            card.addView(
                TextView(this).apply {
                    text = alert.advice
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                    setPadding(0, dp(4), 0, 0)
                },
            )
            container.addView(card)
        }
    }

    /**
     * Lists the report's care points as checkboxes. A point counts as checked when its text is in
     * the stored checked set, so two points with the same text share one state.
     */
    private fun renderCareChecklist(report: ClinicalGuardEngine.PolypharmacyReport) {
        val container = findViewById<LinearLayout>(R.id.ll_care_checklist)
        container.removeAllViews()
        val checked = ClinicalGuardStore.getCheckedCarePoints()
        report.carePoints.forEach { point ->
            val checkBox = CheckBox(this).apply {
                text = point
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                // isChecked is set before the listener is attached. This keeps the initial state
                // from firing toggleCarePoint and flipping the stored value.
                isChecked = point in checked
                setPadding(dp(4), dp(6), dp(4), dp(6))
                // The listener ignores the new checked value and only toggles in the store. The
                // box and the store stay in step because each click flips both.
                setOnCheckedChangeListener { _, _ ->
                    ClinicalGuardStore.toggleCarePoint(point)
                    // Only the badge is refreshed here, not renderAll, so the checkbox the user
                    // just tapped is not destroyed and rebuilt during its own click.
                    renderSyncBadge()
                }
            }
            container.addView(checkBox)
        }
    }

    /**
     * Fills the seven threshold fields from the stored thresholds and validates them again when
     * the save button is tapped.
     */
    private fun setupThresholdInputs() {
        val t = ClinicalGuardStore.getThresholds()
        val sbpMin = findViewById<EditText>(R.id.et_sbp_min)
        val sbpMax = findViewById<EditText>(R.id.et_sbp_max)
        val dbpMin = findViewById<EditText>(R.id.et_dbp_min)
        val dbpMax = findViewById<EditText>(R.id.et_dbp_max)
        val gluMin = findViewById<EditText>(R.id.et_glu_min)
        val gluFastMax = findViewById<EditText>(R.id.et_glu_fast_max)
        val gluPostMax = findViewById<EditText>(R.id.et_glu_post_max)

        sbpMin.setText(t.sbpMin.toString())
        sbpMax.setText(t.sbpMax.toString())
        dbpMin.setText(t.dbpMin.toString())
        dbpMax.setText(t.dbpMax.toString())
        gluMin.setText(t.glucoseFastingMin.toString())
        gluFastMax.setText(t.glucoseFastingMax.toString())
        gluPostMax.setText(t.glucosePostMax.toString())

        findViewById<Button>(R.id.btn_save_thresholds).setOnClickListener {
            // Blood-pressure values are parsed as Int and glucose values as Float. So "120.5" in a
            // blood-pressure field, a blank field, or any non-number becomes null and fails the
            // check below.
            val nSbpMin = sbpMin.text?.toString()?.toIntOrNull()
            val nSbpMax = sbpMax.text?.toString()?.toIntOrNull()
            val nDbpMin = dbpMin.text?.toString()?.toIntOrNull()
            val nDbpMax = dbpMax.text?.toString()?.toIntOrNull()
            val nGluMin = gluMin.text?.toString()?.toFloatOrNull()
            val nGluFastMax = gluFastMax.text?.toString()?.toFloatOrNull()
            val nGluPostMax = gluPostMax.text?.toString()?.toFloatOrNull()
            // Each minimum must be strictly below its maximum, but the fasting glucose maximum may
            // equal the post-meal maximum. For example, SBP 90/140 passes and 140/140 fails; a
            // fasting max of 7.0 with a post-meal max of 7.0 passes, while 7.5 with 7.0 fails.
            if (nSbpMin == null || nSbpMax == null || nSbpMin >= nSbpMax ||
                nDbpMin == null || nDbpMax == null || nDbpMin >= nDbpMax ||
                nGluMin == null || nGluFastMax == null || nGluPostMax == null ||
                nGluMin >= nGluFastMax || nGluFastMax > nGluPostMax
            ) {
                Toast.makeText(this, "请检查阈值上下限区间是否合理", Toast.LENGTH_SHORT).show()
                // On invalid input nothing is saved and the fields keep what the user typed.
                return@setOnClickListener
            }
            ClinicalGuardStore.saveThresholds(
                ClinicalGuardEngine.VitalThresholds(
                    sbpMin = nSbpMin,
                    sbpMax = nSbpMax,
                    dbpMin = nDbpMin,
                    dbpMax = nDbpMax,
                    glucoseFastingMin = nGluMin,
                    glucoseFastingMax = nGluFastMax,
                    glucosePostMax = nGluPostMax,
                ),
            )
            Toast.makeText(this, R.string.cg_threshold_saved, Toast.LENGTH_SHORT).show()
            // Redrawing after saving updates the ticket list and badge from the store.
            renderAll()
        }
    }

    /**
     * Ties each filter chip to a ticket status, with null standing for the "all" chip. A tap
     * stores that status, re-marks the chips and redraws only the ticket list.
     */
    private fun setupTicketFilters() {
        val filterAll = findViewById<TextView>(R.id.filter_ticket_all)
        val filterOpen = findViewById<TextView>(R.id.filter_ticket_open)
        val filterFollowing = findViewById<TextView>(R.id.filter_ticket_following)
        val filterResolved = findViewById<TextView>(R.id.filter_ticket_resolved)
        val bindings = listOf(
            filterAll to null,
            filterOpen to ClinicalGuardEngine.TicketStatus.OPEN,
            filterFollowing to ClinicalGuardEngine.TicketStatus.FOLLOWING,
            filterResolved to ClinicalGuardEngine.TicketStatus.RESOLVED,
        )
        bindings.forEach { (view, status) ->
            view.setOnClickListener {
                ticketFilter = status
                updateChipUi(bindings)
                renderThresholdTickets()
            }
        }
        // This marks the initial selection. Because ticketFilter starts as null, the "all" chip
        // begins selected.
        updateChipUi(bindings)
    }

    /**
     * Selects the chip whose status equals the current filter and clears the rest. Since the
     * statuses in the list are distinct, at most one chip is selected.
     */
    private fun updateChipUi(
        bindings: List<Pair<TextView, ClinicalGuardEngine.TicketStatus?>>,
    ) {
        bindings.forEach { (view, status) ->
            view.isSelected = ticketFilter == status
        }
    }

    /**
     * Rebuilds the ticket cards for the current filter. A null filter keeps every ticket, and any
     * other filter keeps only tickets with that status.
     */
    private fun renderThresholdTickets() {
        val container = findViewById<LinearLayout>(R.id.ll_tickets_list)
        container.removeAllViews()
        val data = ClinicalGuardStore.getTickets().filter { ticketFilter == null || it.status == ticketFilter }
        // When the filter leaves no tickets, a single explanatory card is shown and the method
        // returns early.
        if (data.isEmpty()) {
            container.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.bg_card)
                    setPadding(dp(18), dp(18), dp(18), dp(18))
                    addView(
                        TextView(context).apply {
                            text = "当前筛选下暂无体征超阈值预警工单"
                            textSize = 14f
                            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                            setTypeface(typeface, Typeface.BOLD)
                        },
                    )
                    addView(
                        TextView(context).apply {
                            text = "前往「体征监测」录入血压或血糖后，系统会自动对照安全阈值扫描并生成工单。"
                            textSize = 12f
                            setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                            setPadding(0, dp(4), 0, 0)
                        },
                    )
                },
            )
            return
        }
        // One formatter is made per render and reused for every card's timestamp.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        data.forEach { ticket ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(14), dp(14), dp(14), dp(14))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(10) }
            }
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            header.addView(
                TextView(this).apply {
                    text = "${ticket.metricLabel} · ${ticket.measuredText}"
                    textSize = 15f
                    // Tickets that are not yet RESOLVED have their headline drawn in the error
                    // color.
                    setTextColor(
                        ContextCompat.getColor(
                            context,
                            if (ticket.status == ClinicalGuardEngine.TicketStatus.RESOLVED) R.color.text_dark else R.color.error,
                        ),
                    )
                    setTypeface(typeface, Typeface.BOLD)
                    // The zero width with weight 1 lets the headline take the spare space, which
                    // pushes the status chip to the right end of the row.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                },
            )
            header.addView(
                TextView(this).apply {
                    text = ticket.status.label
                    textSize = 11f
                    setPadding(dp(8), dp(3), dp(8), dp(3))
                    setBackgroundResource(
                        when (ticket.status) {
                            ClinicalGuardEngine.TicketStatus.OPEN -> R.drawable.bg_risk_high
                            ClinicalGuardEngine.TicketStatus.FOLLOWING -> R.drawable.bg_risk_mid
                            ClinicalGuardEngine.TicketStatus.RESOLVED -> R.drawable.bg_risk_low
                        },
                    )
                    setTextColor(ContextCompat.getColor(context, R.color.white))
                },
            )
            card.addView(header)
            card.addView(
                TextView(this).apply {
                    text = "${ticket.thresholdText} · 记录时间 ${fmt.format(Date(ticket.createdAt))}"
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                    setPadding(0, dp(4), 0, 0)
                },
            )
            card.addView(
                TextView(this).apply {
                    text = "处置建议：${ticket.suggestion}"
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    setPadding(0, dp(6), 0, 0)
                },
            )
            // The follow-up note line appears only when the note is not blank.
            if (ticket.note.isNotBlank()) {
                card.addView(
                    TextView(this).apply {
                        text = "跟进记录：${ticket.note}"
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                        setPadding(0, dp(4), 0, 0)
                    },
                )
            }

            val actions = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(10) }
            }

            val nextStatus = when (ticket.status) {
                ClinicalGuardEngine.TicketStatus.OPEN -> ClinicalGuardEngine.TicketStatus.FOLLOWING
                ClinicalGuardEngine.TicketStatus.FOLLOWING -> ClinicalGuardEngine.TicketStatus.RESOLVED
                ClinicalGuardEngine.TicketStatus.RESOLVED -> ClinicalGuardEngine.TicketStatus.OPEN
            }
            val actionLabel = when (ticket.status) {
                ClinicalGuardEngine.TicketStatus.OPEN -> "转入跟踪中"
                ClinicalGuardEngine.TicketStatus.FOLLOWING -> "标记已闭环"
                ClinicalGuardEngine.TicketStatus.RESOLVED -> "重新开启"
            }
            actions.addView(
                TextView(this).apply {
                    text = actionLabel
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                    setBackgroundResource(R.drawable.bg_records_chip_selected)
                    setTextColor(ContextCompat.getColor(context, R.color.white))
                    // The transition uses the status captured when the card was built. renderAll
                    // then rebuilds the card, so the next tap uses the updated status.
                    setOnClickListener {
                        ClinicalGuardStore.transitionTicket(ticket.id, nextStatus)
                        renderAll()
                    }
                },
            )
            actions.addView(
                TextView(this).apply {
                    text = "填写跟进备注"
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                    setBackgroundResource(R.drawable.bg_status_chip)
                    setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { marginStart = dp(8) }
                    setOnClickListener { showTicketNoteDialog(ticket) }
                },
            )
            card.addView(actions)
            container.addView(card)
        }
    }

    /**
     * Edits a ticket's follow-up note in a dialog. Saving a note on an OPEN ticket also moves it
     * to FOLLOWING, while other statuses keep their status.
     */
    private fun showTicketNoteDialog(ticket: ClinicalGuardEngine.ThresholdTicket) {
        val input = EditText(this).apply {
            hint = "例如：已复测血压 128/78，伴随症状消失"
            // The dialog starts with the existing note so that saving without edits does not wipe
            // it.
            setText(ticket.note)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        AlertDialog.Builder(this)
            .setTitle("工单跟进说明")
            .setView(input)
            .setPositiveButton("保存并跟进") { _, _ ->
                val note = input.text?.toString()?.trim().orEmpty()
                // The decision uses the ticket as it was when its card was built, so it relies on
                // renderAll having redrawn the cards after any earlier change.
                val nextStatus = if (ticket.status == ClinicalGuardEngine.TicketStatus.OPEN) {
                    ClinicalGuardEngine.TicketStatus.FOLLOWING
                } else {
                    ticket.status
                }
                // The trimmed note is always passed, even when it is empty, and renderAll then
                // shows the result.
                ClinicalGuardStore.transitionTicket(ticket.id, nextStatus, note)
                renderAll()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Disables the button and shows a loading label while the snapshot call runs in
     * lifecycleScope, which stops repeated taps from starting overlapping syncs.
     */
    private fun triggerSyncSnapshot() {
        val btn = findViewById<Button>(R.id.btn_sync_guard)
        btn.isEnabled = false
        btn.setText(R.string.cg_sync_loading)
        // lifecycleScope runs this block on the main thread and cancels it if the activity is
        // destroyed, so the view updates after the call touch views only while the activity is
        // alive.
        lifecycleScope.launch {
            val receipt = MockClinicalSyncRepository.syncGuardSnapshot()
            btn.isEnabled = true
            btn.setText(R.string.cg_sync_btn)
            // The redraw picks up the new sync state and receipt in both the badge and the receipt
            // line.
            renderAll()
            Toast.makeText(
                this@ClinicalGuardActivity,
                getString(R.string.cg_sync_toast_fmt, receipt.receiptId),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, with a density of 2.75, 10 dp
     * becomes 27 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // This is the intent extra key read in onCreate. Its value should be TAB_POLY or
        // TAB_THRESHOLD.
        const val EXTRA_TAB = "extra_guard_tab"
        const val TAB_POLY = 0
        const val TAB_THRESHOLD = 1
    }
}
