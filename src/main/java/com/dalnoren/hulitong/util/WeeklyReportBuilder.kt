/*
 * Builds a plain-text weekly care report as one string. build writes a fixed header and seven
 * numbered sections, and each of the first six is filled by a helper reading its own store. Task,
 * vitals and medicine figures come from store queries, while abnormal events and observations are
 * filtered here against a rolling seven-day window. Each helper appends straight into the shared
 * StringBuilder, so the order of calls in build sets the order of the text.
 */
package com.dalnoren.hulitong.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 周报生成工具：按最近 7 天汇总并输出文本。
 */
object WeeklyReportBuilder {
    /**
     * These formatter instances are shared by every call to build and its helpers.
     */
    private val dateOnlyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    fun build(): String {
        val now = Date()
        val cal = Calendar.getInstance()
        // Going back six days makes the printed range cover seven calendar dates when today is
        // counted.
        cal.add(Calendar.DAY_OF_YEAR, -6)
        val start = cal.time

        val reportRange = "${dateOnlyFormat.format(start)} ~ ${dateOnlyFormat.format(now)}"
        val sb = StringBuilder()
        sb.append("【康泰护理通 · 照护周报】\n")
        sb.append("生成日期：${dateOnlyFormat.format(now)}\n")
        sb.append("统计周期：$reportRange\n\n")

        sb.append("一、本周任务完成\n")
        appendTaskSection(sb)
        sb.append("\n")

        sb.append("二、本周用药记录\n")
        appendMedicineSection(sb)
        sb.append("\n")

        sb.append("三、本周体征均值\n")
        appendVitalsSection(sb)
        sb.append("\n")

        sb.append("四、本周异常事件\n")
        appendAbnormalSection(sb)
        sb.append("\n")

        sb.append("五、本周跌倒评估\n")
        appendFallSection(sb)
        sb.append("\n")

        sb.append("六、本周观察记录\n")
        appendObservationSection(sb)
        sb.append("\n")

        sb.append("七、建议\n")
        sb.append("1. 建议每周固定 1-2 次完整照护流程；\n")
        sb.append("2. 异常事件请及时与医师沟通并归档；\n")
        sb.append("3. 体征连续异常时建议复诊；\n")
        sb.append("4. 保持规律作息与饮食，避免长时间无人陪伴。\n\n")
        sb.append("以上内容由应用内记录自动整理，仅供家属与医师参考。\n")

        return sb.toString()
    }

    private fun appendTaskSection(sb: StringBuilder) {
        // Maps each flow key to the sum of its per-day counts over the last seven days.
        val taskSummary = CareFlowStore.FLOW_KEYS.associateWith { key ->
            CareFlowStore.getLast7DaysCheckedCount(key).values.sum()
        }
        taskSummary.forEach { (key, count) ->
            val label = when (key) {
                "morning" -> "晨间照护"
                "medication" -> "餐后服药"
                "visit" -> "复诊出行"
                "night" -> "夜间起夜"
                else -> key
            }
            sb.append("$label：$count 项\n")
        }
    }

    private fun appendMedicineSection(sb: StringBuilder) {
        val medicines = MedicineStore.getMedicineList()
        if (medicines.isEmpty()) {
            sb.append("（暂无用药记录）\n")
            return
        }
        medicines.forEach { med ->
            val periods = med.periods().joinToString(" / ")
            // A blank dosage or an empty period list is left out, so no stray separator is
            // printed.
            val dosage = if (med.dosage.isNotBlank()) " ${med.dosage}" else ""
            val daily = if (periods.isNotEmpty()) " · $periods" else ""
            sb.append("- ${med.name}${dosage}${daily}\n")
        }
        // These counts come from today's check-ins only, not from the whole week.
        sb.append("\n今日打卡：${MedicineStore.getTodayCheckedCount()}/${MedicineStore.getTodayTotalCount()} 次\n")
    }

    private fun appendVitalsSection(sb: StringBuilder) {
        // filterNotNull drops days with no record, so the list size is the number of days that
        // have a reading.
        val bpList = VitalsStore.getLast7DaysByType("bp").values.filterNotNull()
        if (bpList.isEmpty()) {
            sb.append("血压记录 0 天\n")
        } else {
            // toInt truncates the average; for example, readings of 120 and 125 average 122.5 and
            // print as 122.
            val avgSys = bpList.map { it.systolic ?: 0 }.average().toInt()
            val avgDia = bpList.map { it.diastolic ?: 0 }.average().toInt()
            sb.append("血压记录 ${bpList.size} 天，均值 $avgSys/$avgDia mmHg\n")
        }

        val glucoseList = VitalsStore.getLast7DaysByType("glucose").values.filterNotNull()
        if (glucoseList.isEmpty()) {
            sb.append("血糖记录 0 天\n")
        } else {
            val avgGlu = glucoseList.map { it.glucose ?: 0f }.average().toFloat()
            // String.format uses the default locale, so the decimal separator follows the device
            // setting.
            sb.append("血糖记录 ${glucoseList.size} 天，均值 ${String.format("%.1f", avgGlu)} mmol/L\n")
        }
    }

    private fun appendAbnormalSection(sb: StringBuilder) {
        val records = AbnormalEventStore.getAllRecords()
        if (records.isEmpty()) {
            sb.append("（本周无异常事件记录）\n")
            return
        }
        // This is a rolling 7 × 24 hour window back from now, not the calendar dates shown in the
        // header.
        val startTime = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        val weekRecords = records.filter { it.createdAt >= startTime }
        if (weekRecords.isEmpty()) {
            sb.append("（本周无异常事件记录）\n")
            return
        }
        // At most ten records are printed, the first ten in the order the store returns them.
        weekRecords.take(10).forEach { record ->
            sb.append("- ${dateOnlyFormat.format(Date(record.createdAt))} [${record.type}/${record.status}] ${record.desc}\n")
        }
    }

    private fun appendFallSection(sb: StringBuilder) {
        // No date filter is applied, so the most recent assessment is printed whatever its age;
        // only a null result prints the not-assessed note.
        val latest = FallAssessmentStore.getLatestAssessment() ?: run {
            sb.append("（本周尚未评估）\n")
            return
        }
        sb.append("最近一次：${dateOnlyFormat.format(Date(latest.createdAt))} ${latest.riskLevel}（${latest.totalScore} 项）\n")
    }

    private fun appendObservationSection(sb: StringBuilder) {
        val list = ObservationStore.getAll()
        if (list.isEmpty()) {
            sb.append("（本周暂无今日观察记录）\n")
            return
        }
        val startTime = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        // Uses the same rolling seven-day cutoff as the abnormal-event section and also caps the
        // output at ten entries.
        val weekList = list.filter { it.createdAt >= startTime }
        if (weekList.isEmpty()) {
            sb.append("（本周暂无今日观察记录）\n")
            return
        }
        weekList.take(10).forEach { ob ->
            sb.append("- ${dateOnlyFormat.format(Date(ob.createdAt))} 情绪:${ob.mood} 食欲:${ob.appetite} 活动:${ob.activity}\n")
        }
    }
}
