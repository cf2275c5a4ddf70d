/*
 * Builds the on-duty overview tab: it wires its buttons to the home-screen activities and redraws
 * three cards from the profile, guard, abnormal-event, medicine and vitals stores. refreshData
 * draws the status badge and metrics, then the weekly blood pressure and glucose comparison, then
 * the pinned alert card. It runs once the view exists and again on every resume. The fragment
 * keeps no state of its own, so each redraw reads the stores afresh. The quick-entry dialog writes
 * new vitals, rebuilds the guard tickets and then redraws, so the badge and pinned card show the
 * new readings at once.
 */
package com.dalnoren.hulitong.ui.main.overview

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.AbnormalEventActivity
import com.dalnoren.hulitong.ui.main.home.CareFlowActivity
import com.dalnoren.hulitong.ui.main.home.ClinicalGuardActivity
import com.dalnoren.hulitong.ui.main.home.DietWellnessActivity
import com.dalnoren.hulitong.ui.main.home.HandoverActivity
import com.dalnoren.hulitong.ui.main.home.MedicalSummaryActivity
import com.dalnoren.hulitong.ui.main.home.VitalsRecordActivity
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.ui.profile.ProfileViewActivity
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.AbnormalEventStore
import com.dalnoren.hulitong.util.ClinicalGuardEngine
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.VitalsStore
import java.util.Locale

/**
 * Every screen value is read from the stores inside refreshData, so calling it again redraws
 * everything from current data.
 */
class ClinicalOverviewFragment : Fragment(), Refreshable {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return TabFragmentShell.inflateWrapped(
            inflater,
            container,
            R.layout.fragment_clinical_overview,
            R.drawable.bg_tab_now,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_duty,
            R.string.tab_promo_duty_title,
            R.string.tab_promo_duty_subtitle,
        )

        // Opens the profile view once the profile is filled; otherwise it opens the setup screen
        // so a missing profile can be completed.
        view.findViewById<View>(R.id.ov_elder_greeting).setOnClickListener {
            val target = if (ProfileStore.isProfileFilled()) ProfileViewActivity::class.java else ProfileSetupActivity::class.java
            startActivity(Intent(requireContext(), target))
        }

        view.findViewById<View>(R.id.ov_btn_quick_vital).setOnClickListener {
            showQuickVitalEntryDialog()
        }

        view.findViewById<View>(R.id.ov_action_vitals).setOnClickListener {
            startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
        }
        view.findViewById<View>(R.id.ov_action_guard).setOnClickListener {
            startActivity(Intent(requireContext(), ClinicalGuardActivity::class.java))
        }
        view.findViewById<View>(R.id.ov_action_abnormal).setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }
        view.findViewById<View>(R.id.ov_action_summary).setOnClickListener {
            startActivity(Intent(requireContext(), MedicalSummaryActivity::class.java))
        }
        view.findViewById<View>(R.id.ov_action_careflow).setOnClickListener {
            startActivity(Intent(requireContext(), CareFlowActivity::class.java))
        }
        view.findViewById<View>(R.id.ov_action_diet).setOnClickListener {
            startActivity(Intent(requireContext(), DietWellnessActivity::class.java))
        }
        view.findViewById<View>(R.id.ov_action_handover).setOnClickListener {
            startActivity(Intent(requireContext(), HandoverActivity::class.java))
        }

        // This is the first render. onResume also calls refreshData, so on first display the cards
        // are drawn twice.
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        // Returns without drawing when there is no view, for example when a refresh arrives before
        // onCreateView or after the view is destroyed.
        val root = view ?: return
        renderStatusLight(root)
        renderDualPeriod(root)
        renderPinnedTicket(root)
    }

    private fun renderStatusLight(root: View) {
        // A blank stored name falls back to the default nickname resource, so the greeting never
        // starts empty.
        val nick = ProfileStore.name.ifBlank { getString(R.string.cfg_default_nick) }
        root.findViewById<TextView>(R.id.ov_elder_greeting).text = "$nick · 临床监护总览"

        val state = ClinicalGuardStore.getSyncState()
        val receiptCode = ClinicalGuardStore.getSyncReceiptId()
        // The receipt line appears only when the sync state is exactly "SYNCED" and a receipt id
        // exists. Any other state, or a blank id, shows the local-monitoring text.
        root.findViewById<TextView>(R.id.ov_sync_status).text =
            if (state == ClinicalGuardStore.SYNC_SYNCED && receiptCode.isNotBlank()) {
                "核查回执：$receiptCode · 离线归档已同步"
            } else {
                "本地实时监护中 · 尚未生成核查归档回执"
            }

        val tickets = ClinicalGuardStore.getTickets()
        // Any ticket whose status is not RESOLVED counts as open. Pending abnormal events are
        // added on top, so 2 open tickets plus 1 pending event gives 3.
        val unresolvedTickets = tickets.count { it.status != ClinicalGuardEngine.TicketStatus.RESOLVED }
        val pendingAlerts = AbnormalEventStore.getPendingCount()
        val openCount = unresolvedTickets + pendingAlerts
        
        // The polypharmacy check runs on every refresh, and so on every resume, before its risk
        // level is shown here and used for the badge.
        val report = ClinicalGuardStore.runAndSavePolypharmacyCheck()
        val checkedToday = MedicineStore.getTodayCheckedCount()
        val totalToday = MedicineStore.getTodayTotalCount()

        root.findViewById<TextView>(R.id.ov_metric_open_alerts).text = openCount.toString()
        root.findViewById<TextView>(R.id.ov_metric_poly_risk).text = report.riskLevel.label
        root.findViewById<TextView>(R.id.ov_metric_med_progress).text = "$checkedToday/$totalToday"

        val badge = root.findViewById<TextView>(R.id.ov_status_light_badge)
        // The badge follows a fixed order. Any open item or HIGH risk shows the high badge, even
        // when risk is low. Otherwise MEDIUM risk shows the middle badge, and everything else
        // shows the calm badge.
        if (openCount > 0 || report.riskLevel == ClinicalGuardEngine.RiskLevel.HIGH) {
            badge.text = "需优先处置"
            badge.setBackgroundResource(R.drawable.bg_risk_high)
        } else if (report.riskLevel == ClinicalGuardEngine.RiskLevel.MEDIUM) {
            badge.text = "轻度关注"
            badge.setBackgroundResource(R.drawable.bg_risk_mid)
        } else {
            badge.text = "监护平稳"
            badge.setBackgroundResource(R.drawable.bg_risk_low)
        }
    }

    private fun renderDualPeriod(root: View) {
        val s = ClinicalGuardStore.getDualPeriodSummary()
        val bpThisWeek = root.findViewById<TextView>(R.id.ov_bp_this_week)
        val bpDelta = root.findViewById<TextView>(R.id.ov_bp_delta)
        val glucoseThisWeek = root.findViewById<TextView>(R.id.ov_glucose_this_week)
        val glucoseDelta = root.findViewById<TextView>(R.id.ov_glucose_delta)

        val thisSys = s.bpThisSys
        val thisDia = s.bpThisDia
        // This week's pressure needs both systolic and diastolic values. If either is null,
        // placeholders and a no-record message are shown instead.
        if (thisSys != null && thisDia != null) {
            bpThisWeek.text = "$thisSys/$thisDia"
            val lastSys = s.bpLastSys
            val dSys = s.bpDeltaSys
            // A change is shown only when last week's systolic and the delta are both present.
            // Only the systolic delta is displayed; diastolic is not compared.
            bpDelta.text = if (lastSys != null && dSys != null) {
                when {
                    dSys > 0 -> "较上周 ↑$dSys mmHg"
                    // The delta is negated so the down arrow carries a positive number: a delta of
                    // -5 shows ↓5 mmHg.
                    dSys < 0 -> "较上周 ↓${-dSys} mmHg"
                    else -> "较上周持平"
                }
            } else {
                "上周暂无对比数据"
            }
        } else {
            bpThisWeek.text = "--/--"
            bpDelta.text = "本周尚未记录血压"
        }

        val thisG = s.glucoseThis
        if (thisG != null) {
            // Locale.US forces a dot as the decimal mark whatever the device language. One decimal
            // place turns 6.4 into "6.4".
            glucoseThisWeek.text = String.format(Locale.US, "%.1f", thisG)
            val lastG = s.glucoseLast
            val dG = s.glucoseDelta
            glucoseDelta.text = if (lastG != null && dG != null) {
                when {
                    // Glucose deltas follow the same sign rule with one decimal place: 0.5 shows
                    // ↑0.5, and -0.5 shows ↓0.5.
                    dG > 0 -> String.format(Locale.US, "较上周 ↑%.1f", dG)
                    dG < 0 -> String.format(Locale.US, "较上周 ↓%.1f", -dG)
                    else -> "较上周持平"
                }
            } else {
                "上周暂无对比数据"
            }
        } else {
            glucoseThisWeek.text = "--"
            glucoseDelta.text = "本周尚未记录血糖"
        }
    }

    private fun renderPinnedTicket(root: View) {
        val card = root.findViewById<View>(R.id.ov_pinned_ticket_card)
        val title = root.findViewById<TextView>(R.id.ov_pinned_title)
        val subtitle = root.findViewById<TextView>(R.id.ov_pinned_subtitle)
        val cta = root.findViewById<TextView>(R.id.ov_pinned_cta)

        // The first non-resolved ticket in the store's list order is pinned; the others show only
        // through the open-alert count.
        val unresolvedTicket = ClinicalGuardStore.getTickets().firstOrNull { it.status != ClinicalGuardEngine.TicketStatus.RESOLVED }
        val latestPoly = ClinicalGuardStore.getLatestPolypharmacyReport()

        // Priority runs from an open vital ticket, to the first alert of the latest polypharmacy
        // report, to a neutral message. Each case replaces the click listener, so the card always
        // opens the screen that matches its text.
        if (unresolvedTicket != null) {
            title.text = "置顶预警：${unresolvedTicket.metricLabel}（${unresolvedTicket.measuredText}）"
            title.setTextColor(ContextCompat.getColor(requireContext(), R.color.error))
            subtitle.text = "${unresolvedTicket.thresholdText}\n${unresolvedTicket.suggestion}"
            cta.text = "进入工单台 ›"
            card.setOnClickListener {
                // The ticket case opens ClinicalGuardActivity on TAB_THRESHOLD, the medication
                // case on TAB_POLY and the neutral case passes no extra.
                startActivity(Intent(requireContext(), ClinicalGuardActivity::class.java).putExtra(ClinicalGuardActivity.EXTRA_TAB, ClinicalGuardActivity.TAB_THRESHOLD))
            }
        } else if (latestPoly.alerts.isNotEmpty()) {
            val firstAlert = latestPoly.alerts.first()
            title.text = "联合用药提示：${firstAlert.title}"
            title.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning))
            subtitle.text = firstAlert.advice
            cta.text = "核查用药 ›"
            card.setOnClickListener {
                startActivity(Intent(requireContext(), ClinicalGuardActivity::class.java).putExtra(ClinicalGuardActivity.EXTRA_TAB, ClinicalGuardActivity.TAB_POLY))
            }
        } else {
            title.text = "暂无待处置体征预警工单"
            title.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
            subtitle.text = "当前血压/血糖及在服药物均在安全监测范围内，点击可配置个性化安全阈值。"
            cta.text = "查看核查台 ›"
            card.setOnClickListener {
                startActivity(Intent(requireContext(), ClinicalGuardActivity::class.java))
            }
        }
    }

    private fun showQuickVitalEntryDialog() {
        val ctx = requireContext()
        // Converts 16 dp to pixels; at density 2.0 this is 32 px on the sides and 16 px at the
        // top.
        val paddingPx = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(paddingPx, paddingPx / 2, paddingPx, 0)
        }

        val etSys = EditText(ctx).apply { hint = "收缩压 (如 128)"; inputType = InputType.TYPE_CLASS_NUMBER }
        val etDia = EditText(ctx).apply { hint = "舒张压 (如 82)"; inputType = InputType.TYPE_CLASS_NUMBER }
        // The decimal flag lets glucose accept values like 6.4. The number-only fields have no
        // signed flag, so a minus sign cannot be typed.
        val etGlucose = EditText(ctx).apply { hint = "或输入血糖 mmol/L (如 6.4)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        val etNote = EditText(ctx).apply { hint = "备注（如：空腹 / 餐后2小时）" }

        layout.addView(etSys)
        layout.addView(etDia)
        layout.addView(etGlucose)
        layout.addView(etNote)

        AlertDialog.Builder(ctx)
            .setTitle("快速录入体征（自动扫描阈值）")
            .setView(layout)
            .setPositiveButton("保存并核查") { _, _ ->
                val sys = etSys.text.toString().trim().toIntOrNull()
                val dia = etDia.text.toString().trim().toIntOrNull()
                val glu = etGlucose.text.toString().trim().toFloatOrNull()
                val note = etNote.text.toString().trim()

                var saved = false
                // Blood pressure is saved only when both fields parse and fall within 40..260 and
                // 30..180. For example, 128 and 82 are saved, while 128 with an empty diastolic
                // field is skipped.
                if (sys != null && dia != null && sys in 40..260 && dia in 30..180) {
                    VitalsStore.addVital(VitalsStore.VitalItem(
                        type = "bp",
                        systolic = sys,
                        diastolic = dia,
                        note = note
                    ))
                    saved = true
                }
                // Glucose is checked separately from blood pressure, so one tap can save a blood
                // pressure record, a glucose record, or both, each with the same note. Values of 0
                // or above 40 are rejected.
                if (glu != null && glu > 0f && glu <= 40f) {
                    VitalsStore.addVital(VitalsStore.VitalItem(
                        type = "glucose",
                        glucose = glu,
                        note = note
                    ))
                    saved = true
                }

                // If neither reading passed, the invalid-input toast is the only result and
                // nothing is written.
                if (!saved) {
                    Toast.makeText(ctx, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
                } else {
                    // After saving, the sync state is marked pending, tickets are rebuilt from the
                    // vitals, and the screen is redrawn so the new tickets reach the badge and
                    // pinned card.
                    ClinicalGuardStore.markPending()
                    ClinicalGuardStore.refreshTicketsFromVitals()
                    Toast.makeText(ctx, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
                    refreshData()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
