/*
 * Builds a plain-text follow-up visit summary by reading profile, medication, vitals, assessment,
 * checklist and abnormal-event data from several stores and appending them as numbered sections to
 * one StringBuilder. The entry point build(options) decides which sections appear. Private helpers
 * each produce a one-line figure for a section: task completion over seven days, the
 * blood-pressure average, and the fall-risk result. Every date is printed as yyyy-MM-dd in the
 * default locale, and the overall seven-day window starts from today.
 */
package com.dalnoren.hulitong.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 就诊摘要聚合器：把用药、联合用药清单、体征趋势、阈值预警、跌倒/认知评估、居家环境等整理成复诊摘要。
 *
 * 摘要仅供复诊沟通参考。
 */
object MedicalSummaryBuilder {

    /**
     * 摘要选项：控制哪些板块参与生成。
     */
    data class SummaryOptions(
        val includeProfile: Boolean = true,
        val includePolypharmacy: Boolean = true,
        val includeVitalsAndThreshold: Boolean = true,
        val includeAssessments: Boolean = true,
        val includeAbnormal: Boolean = true
    )

    /**
     * Uses default options, which turn on all five optional sections.
     */
    fun build(): String = build(SummaryOptions())

    /**
     * Section headings keep fixed numbers, so turning a section off leaves a gap in the numbering.
     * The closing section and footer are always appended.
     */
    fun build(options: SummaryOptions): String {
        val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val nowStr = sdfDate.format(Date())

        val nameStr = ProfileStore.name.ifBlank { "（未填写）" }
        val ageStr = ProfileStore.age.ifBlank { "（未填写）" }
        /**
         * Unlike the other fields, a blank gender maps to an empty string, so the check below can
         * leave the gender out entirely.
         */
        val genderStr = ProfileStore.gender.ifBlank { "" }
        val historyStr = ProfileStore.medicalHistory.ifBlank { "（无）" }
        val allergyStr = ProfileStore.allergies.ifBlank { "（无）" }
        val hospitalStr = ProfileStore.hospital.ifBlank { "（未填写）" }

        val contact1Name = ProfileStore.contact1Name
        val contact1Phone = ProfileStore.contact1Phone

        val sb = StringBuilder()
        sb.append("【康泰护理通 · 临床复诊摘要】\n")
        sb.append("生成日期：${nowStr}\n\n")

        if (options.includeProfile) {
            sb.append("一、基本信息\n")
            sb.append("姓名：$nameStr\n")
            sb.append("年龄：$ageStr")
            if (genderStr.isNotEmpty()) {
                sb.append("　性别：$genderStr")
            }
            sb.append("\n")
            sb.append("既往病史：$historyStr\n")
            sb.append("过敏史：$allergyStr\n")
            sb.append("常去医院：$hospitalStr\n")
            // The contact line is written only when both the name and the phone are non-blank.
            if (contact1Name.isNotBlank() && contact1Phone.isNotBlank()) {
                sb.append("紧急联系人：$contact1Name $contact1Phone\n")
            }
            sb.append("\n")
        }

        if (options.includePolypharmacy) {
            sb.append("二、用药清单与联合用药安全核查\n")
            val meds = MedicineStore.getMedicineList()
            if (meds.isEmpty()) {
                sb.append("（暂无在服药品记录）\n")
            } else {
                meds.forEach { med ->
                    val periods = med.periods()
                    val periodStr = periods.joinToString(" / ")
                    val dosageStr = if (med.dosage.isNotBlank()) " ${med.dosage}" else ""
                    // Entries are joined with " / ", so a medicine with no periods gets no
                    // frequency suffix at all.
                    val frequencyStr = if (periodStr.isNotEmpty()) " · $periodStr" else ""
                    val tags = ClinicalGuardStore.getTagsForMedicine(med)
                    val tagStr = tags.joinToString("、") { it.label }
                    sb.append("- ${med.name}${dosageStr}${frequencyStr} [$tagStr]\n")
                }
            }

            // The check runs on every build that includes this section, and the result is not
            // cached here.
            val report = ClinicalGuardStore.runAndSavePolypharmacyCheck()
            val receiptId = ClinicalGuardStore.getSyncReceiptId()
            // The count covers all alerts, but only the first three are listed below.
            sb.append("联合核查评级：${report.riskLevel.label}（${report.alerts.size} 条提示）\n")
            if (report.alerts.isNotEmpty()) {
                report.alerts.take(3).forEach { a ->
                    sb.append("  * [${a.severity.label}] ${a.title}\n")
                }
            }
            if (receiptId.isNotBlank()) {
                sb.append("核查归档回执：$receiptId\n")
            }
            sb.append("\n")
        }

        if (options.includeVitalsAndThreshold) {
            sb.append("三、近7日体征趋势与个性化阈值预警\n")
            val thresholds = ClinicalGuardStore.getThresholds()
            val tickets = ClinicalGuardStore.getTickets()
            // A ticket counts as open for any status other than RESOLVED.
            val openCount = tickets.count { it.status != ClinicalGuardEngine.TicketStatus.RESOLVED }
            sb.append("任务达标：").append(buildTaskCompletionLine()).append("\n")
            sb.append("体征趋势：")
            sb.append(buildVitalsTrendLine()).append("\n")
            sb.append("安全阈值：血压 ${thresholds.sbpMin}~${thresholds.sbpMax}/${thresholds.dbpMin}~${thresholds.dbpMax} mmHg，血糖 ${thresholds.glucoseFastingMin}~${thresholds.glucoseFastingMax}(餐后≤${thresholds.glucosePostMax}) mmol/L\n")
            sb.append("阈值超标统计：累计 ${tickets.size} 次超标（当前未闭环 $openCount 次）\n")
            sb.append("最近体征记录：\n")
            // The summary takes the first three of each type in whatever order the store returns
            // them. Those at most six records are then merged, sorted newest first by createdAt,
            // and cut to five.
            val historyBp = VitalsStore.getHistoryByType("bp").take(3)
            val historyGlu = VitalsStore.getHistoryByType("glucose").take(3)
            val merged = (historyBp + historyGlu)
                .sortedWith { a, b ->
                    // The comparison is reversed (b before a) to sort in descending time order.
                    b.createdAt.compareTo(a.createdAt)
                }
                .take(5)

            if (merged.isEmpty()) {
                sb.append("（暂无记录）\n")
            } else {
                val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                merged.forEach { v ->
                    val d = df.format(Date(v.createdAt))
                    // Any type other than "bp" is printed as a glucose reading.
                    if (v.type == "bp") {
                        sb.append("- $d 血压 ${v.systolic}/${v.diastolic} mmHg\n")
                    } else {
                        sb.append("- $d 血糖 ${v.glucose} mmol/L\n")
                    }
                }
            }
            sb.append("\n")
        }

        if (options.includeAssessments) {
            sb.append("四、跌倒、认知与居家环境筛查\n")
            sb.append("跌倒风险：").append(buildFallRiskLine()).append("\n")
            sb.append("认知观察：")
            val cogLevel = CognitiveAssessmentStore.getLatestAssessment()
            // The denominator 8 is fixed text here and is not read from the assessment store. The
            // same applies to the 15 in the checklist line below.
            sb.append(if (cogLevel == null) "尚未评估" else "${cogLevel.level}（${cogLevel.totalScore}/8 项）").append("\n")
            sb.append("居家环境改造：${ChecklistStore.getTotalCheckedCount()} / 15 项\n\n")
        }

        if (options.includeAbnormal) {
            // The first three records come in the store's own order. Unlike the other sections,
            // the heading is left out when there are no records.
            val recentAbnormal = AbnormalEventStore.getAllRecords().take(3)
            if (recentAbnormal.isNotEmpty()) {
                sb.append("五、近期异常事件工单\n")
                val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                recentAbnormal.forEach { event ->
                    sb.append("- ${df.format(Date(event.createdAt))} [${event.type}/${AbnormalEventStore.normalizeStatus(event.status)}] ${event.desc}\n")
                }
                sb.append("\n")
            }
        }

        sb.append("六、家属复诊重点关注（可自行补充）\n1. \n2. \n\n以上内容由康泰护理通本地临床记录整理，仅供复诊沟通参考。\n")

        return sb.toString()
    }

    /**
     * Counts how many of the last seven days have at least one checked item across all flows. For
     * example, per-flow counts of 0 and 2 for one day make that day count, giving "1/7 天" if no
     * other day has records.
     */
    private fun buildTaskCompletionLine(): String {
        val totalDays = 7
        var daysWithRecord = 0

        for (daysAgo in 0 until totalDays) {
            val dateKey = getDateKey(daysAgo)
            var dayTotal = 0
            // Each flow's seven-day map is fetched again for every day, which means seven times
            // the number of flows store calls.
            CareFlowStore.FLOW_KEYS.forEach { flowKey ->
                val checked = CareFlowStore.getLast7DaysCheckedCount(flowKey)
                // A lookup finds only keys in the same yyyy-MM-dd format. A missing key counts as
                // 0.
                dayTotal += checked[dateKey] ?: 0
            }
            if (dayTotal > 0) daysWithRecord++
        }

        return "${daysWithRecord}/${totalDays} 天"
    }

    /**
     * Averages systolic and diastolic over the non-null daily entries. A null systolic or
     * diastolic counts as 0. toInt truncates, so 130 and 135 average to 132.
     */
    private fun buildVitalsTrendLine(): String {
        val bpByDay = VitalsStore.getLast7DaysByType("bp")
        val bpDays = bpByDay.values.filterNotNull()

        return if (bpDays.isEmpty()) {
            "血压记录 0 天"
        } else {
            val avgSys = bpDays.map { it.systolic ?: 0 }.average().toInt()
            val avgDia = bpDays.map { it.diastolic ?: 0 }.average().toInt()
            "血压记录 ${bpDays.size} 天，最近均值 $avgSys/$avgDia mmHg"
        }
    }

    /**
     * Shows the stored risk level and the number of items scored, or "尚未评估" when no assessment
     * exists.
     */
    private fun buildFallRiskLine(): String {
        val latest = FallAssessmentStore.getLatestAssessment()
        return if (latest == null) {
            "尚未评估"
        } else {
            "${latest.riskLevel}（${latest.totalScore} 项）"
        }
    }

    /**
     * Reports the latest score against the full question count, for example "已勾选 3 / 共 10 项" when
     * three of ten items are checked.
     */
    private fun buildFallChecklistLine(): String {
        val latest = FallAssessmentStore.getLatestAssessment()
        val total = FallAssessmentStore.QUESTIONS.size
        return if (latest == null) {
            "尚未评估（$total 项）"
        } else {
            "已勾选 ${latest.totalScore} / 共 $total 项"
        }
    }

    /**
     * A daysAgo of 0 gives today and 6 gives six days earlier, stepping back across month and year
     * boundaries through Calendar.
     */
    private fun getDateKey(daysAgo: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }
}
