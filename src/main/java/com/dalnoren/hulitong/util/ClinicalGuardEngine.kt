/*
 * Checks a patient's medication list and vital-sign readings against fixed rules and returns
 * structured reports. For medications, each entry's tags (given, or inferred from its name by
 * substring matching) are gathered into an index. Tag-pair and count rules then raise alerts,
 * whose RiskLevel weights are summed into a score and an overall level. For vitals, each sample is
 * tested against VitalThresholds, and every breach becomes a ThresholdTicket that keeps the id,
 * status, note and timestamps of an earlier ticket for the same sample. A separate helper averages
 * blood pressure and glucose over two adjacent seven-day windows, and the object holds no state
 * between calls.
 */
package com.dalnoren.hulitong.util

import java.util.Locale
import kotlin.math.roundToInt

/**
 * 核心临床防护算法：
 * - 多药联用风险检测（规则库 + 风险评分 + 升级建议）
 * - 体征越界智能工单（阈值巡检 + 分级 + 建议）
 */
object ClinicalGuardEngine {

    /**
     * weight is summed into the polypharmacy score and is the descending sort key for both alerts
     * and tickets.
     */
    enum class RiskLevel(val label: String, val weight: Int) {
        LOW("低风险", 1),
        MEDIUM("中风险", 2),
        HIGH("高风险", 3),
    }

    /**
     * Rules test tags, never names; OTHER is assigned when no keyword matches, and no rule reads
     * it. label appears in the same-class alert title.
     */
    enum class MedTag(val label: String) {
        ANTIHYPERTENSIVE("降压药"),
        DIURETIC("利尿剂"),
        SEDATIVE("镇静安眠"),
        ANTICOAGULANT("抗凝/抗血小板"),
        NSAID_PAIN("止痛消炎"),
        HYPOGLYCEMIC("降糖药"),
        NITRATE_HEART("扩血管/心脏药"),
        DIGOXIN_RHYTHM("强心/心律药"),
        OTHER("常规慢病药"),
    }

    /**
     * An empty tags set makes evaluatePolypharmacy infer tags from name instead. A periodCount of
     * 3 or more adds a pill-box care point.
     */
    data class MedCheckInput(
        val id: String,
        val name: String,
        val tags: Set<MedTag>,
        val periodCount: Int = 1, // 每日次数
    )

    /**
     * involvedMeds holds distinct names from the tag index, except for the five-or-more rule,
     * which lists every input name with repeats kept.
     */
    data class InteractionAlert(
        val ruleId: String,
        val title: String,
        val severity: RiskLevel,
        val advice: String,
        val involvedMeds: List<String>,
    )

    data class PolypharmacyReport(
        val totalMeds: Int,
        val riskLevel: RiskLevel,
        val score: Int,
        val alerts: List<InteractionAlert>,
        val carePoints: List<String>,
        val summary: String,
    )

    /**
     * glucoseFastingMin is also the lower bound for post-meal readings, and glucosePostMax
     * replaces glucoseFastingMax only when the sample note marks the reading as post-meal.
     */
    data class VitalThresholds(
        val sbpMin: Int = 95,
        val sbpMax: Int = 145,
        val dbpMin: Int = 60,
        val dbpMax: Int = 90,
        val glucoseFastingMin: Float = 4.4f,
        val glucoseFastingMax: Float = 7.8f,
        val glucosePostMax: Float = 10.0f,
    )

    /**
     * type must equal "bp" or "glucose" exactly, or the sample never breaches. note is searched
     * for post-meal markers, and a createdAt of 0 is treated as unset by scanVitals.
     */
    data class VitalSample(
        val id: String,
        val type: String, // bp / glucose
        val systolic: Int? = null,
        val diastolic: Int? = null,
        val glucose: Float? = null,
        val note: String = "",
        val createdAt: Long = 0L,
    )

    /**
     * scanVitals carries status over from an earlier ticket and never changes it; statusOrder
     * ranks it for sorting.
     */
    enum class TicketStatus(val label: String) {
        OPEN("待处置"),
        FOLLOWING("跟踪中"),
        RESOLVED("已闭环"),
    }

    /**
     * A new ticket's id is "TKT-" plus the sample id, so rescanning the same sample gives the same
     * id even without an existing ticket.
     */
    data class ThresholdTicket(
        val id: String,
        val vitalId: String,
        val metricLabel: String,
        val measuredText: String,
        val thresholdText: String,
        val severity: RiskLevel,
        val suggestion: String,
        val status: TicketStatus = TicketStatus.OPEN,
        val note: String = "",
        val createdAt: Long = 0L,
        val updatedAt: Long = 0L,
    )

    /**
     * Each keyword list is tested independently by substring, so one name can collect several
     * tags, and the linked set keeps them in test order. Surrounding whitespace is trimmed first.
     * A blank name, or one matching no keyword, gets only OTHER.
     */
    fun inferTagsFromName(medName: String): Set<MedTag> {
        val normalized = medName.trim()
        if (normalized.isEmpty()) return setOf(MedTag.OTHER)
        val tags = linkedSetOf<MedTag>()
        val antihypertensive = listOf("氨氯地平", "缬沙坦", "厄贝沙坦", "氯沙坦", "替米沙坦", "硝苯地平", "贝那普利", "依那普利", "美托洛尔", "比索洛尔", "降压", "沙坦", "普利", "地平", "洛尔")
        val diuretic = listOf("呋塞米", "螺内酯", "氢氯噻嗪", "托拉塞米", "吲达帕胺", "利尿")
        val sedative = listOf("艾司唑仑", "阿普唑仑", "地西泮", "氯硝西泮", "佐匹克隆", "唑吡坦", "思诺思", "安眠", "助眠", "褪黑素", "奥沙西泮")
        val anticoagulant = listOf("阿司匹林", "氯吡格雷", "替格瑞洛", "华法林", "利伐沙班", "达比加群", "抗凝", "抗血小板")
        val nsaid = listOf("布洛芬", "塞来昔布", "双氯芬酸", "洛索洛芬", "美洛昔康", "依托考昔", "止痛", "消炎", "对乙酰氨基酚")
        val hypoglycemic = listOf("二甲双胍", "格列美脲", "格列齐特", "阿卡波糖", "胰岛素", "西格列汀", "达格列净", "恩格列净", "瑞格列奈", "降糖")
        val nitrate = listOf("硝酸甘油", "单硝酸异山梨酯", "硝酸异山梨酯", "丹参", "速效救心")
        val digoxin = listOf("地高辛", "胺碘酮", "普罗帕酮", "强心")

        if (antihypertensive.any { normalized.contains(it) }) tags.add(MedTag.ANTIHYPERTENSIVE)
        if (diuretic.any { normalized.contains(it) }) tags.add(MedTag.DIURETIC)
        if (sedative.any { normalized.contains(it) }) tags.add(MedTag.SEDATIVE)
        if (anticoagulant.any { normalized.contains(it) }) tags.add(MedTag.ANTICOAGULANT)
        if (nsaid.any { normalized.contains(it) }) tags.add(MedTag.NSAID_PAIN)
        if (hypoglycemic.any { normalized.contains(it) }) tags.add(MedTag.HYPOGLYCEMIC)
        if (nitrate.any { normalized.contains(it) }) tags.add(MedTag.NITRATE_HEART)
        if (digoxin.any { normalized.contains(it) }) tags.add(MedTag.DIGOXIN_RHYTHM)
        if (tags.isEmpty()) tags.add(MedTag.OTHER)
        return tags
    }

    /**
     * 评估多药联用风险
     * @param meds 当前在服药品
     * @param poorAppetite 是否食欲差/拒食
     * @param fallRiskMidOrHigh 跌倒风险中高
     */
    fun evaluatePolypharmacy(
        meds: List<MedCheckInput>,
        poorAppetite: Boolean = false,
        fallRiskMidOrHigh: Boolean = false,
    ): PolypharmacyReport {
        // The early return keeps an empty list at LOW with score 0 and a single care point asking
        // for medications to be entered.
        if (meds.isEmpty()) {
            return PolypharmacyReport(
                totalMeds = 0,
                riskLevel = RiskLevel.LOW,
                score = 0,
                alerts = emptyList(),
                carePoints = listOf("请先在药品清单中录入常用药物，系统将自动核查联合用药风险。"),
                summary = "尚未录入在服药品",
            )
        }

        val alerts = mutableListOf<InteractionAlert>()
        // Maps each tag to the names of the entries carrying it. Two entries with the same name
        // are both added here, so later steps dedupe.
        val tagIndex = mutableMapOf<MedTag, MutableList<String>>()
        meds.forEach { med ->
            val tags = med.tags.ifEmpty { inferTagsFromName(med.name) }
            tags.forEach { tag ->
                tagIndex.getOrPut(tag) { mutableListOf() }.add(med.name)
            }
        }

        // namesOf joins the lists in the order the tags are given and drops repeated names, so a
        // medication carrying two of the tags is listed once.
        fun has(tag: MedTag): Boolean = tagIndex[tag]?.isNotEmpty() == true
        fun namesOf(vararg tags: MedTag): List<String> =
            tags.flatMap { t -> tagIndex[t].orEmpty() }.distinct()

        // 规则1：降压 + 利尿 — 体位性低血压
        if (has(MedTag.ANTIHYPERTENSIVE) && has(MedTag.DIURETIC)) {
            alerts += InteractionAlert(
                ruleId = "RULE_BP_DIURETIC",
                title = "降压药与利尿剂联用：防体位性低血压",
                severity = RiskLevel.HIGH,
                advice = "起身遵循「躺30秒-坐30秒-站30秒」，关注晨起头晕、乏力及每日尿量变化。",
                involvedMeds = namesOf(MedTag.ANTIHYPERTENSIVE, MedTag.DIURETIC),
            )
        }

        // 规则2：镇静安眠 + 降压 — 夜间起夜跌倒
        if (has(MedTag.SEDATIVE) && has(MedTag.ANTIHYPERTENSIVE)) {
            alerts += InteractionAlert(
                ruleId = "RULE_SEDATIVE_BP",
                title = "镇静安眠药与降压药联用：夜间起夜跌倒高危",
                severity = RiskLevel.HIGH,
                advice = "睡前提前排尿、保留夜间小夜灯；夜尿优先使用床旁便椅，避免独自摸黑走动。",
                involvedMeds = namesOf(MedTag.SEDATIVE, MedTag.ANTIHYPERTENSIVE),
            )
        }

        // 规则3：抗凝/抗血小板 + 止痛消炎 — 出血风险
        if (has(MedTag.ANTICOAGULANT) && has(MedTag.NSAID_PAIN)) {
            alerts += InteractionAlert(
                ruleId = "RULE_ANTICOAG_NSAID",
                title = "抗凝/抗血小板药与止痛消炎药联用：出血风险升高",
                severity = RiskLevel.HIGH,
                advice = "每日观察牙龈出血、皮肤瘀斑、鼻衄或黑便情况，复诊时请向医师核对止痛方案。",
                involvedMeds = namesOf(MedTag.ANTICOAGULANT, MedTag.NSAID_PAIN),
            )
        }

        // 规则4：降糖 + 食欲差 — 低血糖
        if (has(MedTag.HYPOGLYCEMIC) && poorAppetite) {
            // Triggered by the poorAppetite argument rather than a second tag, so it fires only
            // when the caller passes true; rule 5 likewise depends on fallRiskMidOrHigh.
            alerts += InteractionAlert(
                ruleId = "RULE_HYPO_APPETITE",
                title = "降糖药遇进食偏少/拒食：低血糖高风险预警",
                severity = RiskLevel.HIGH,
                advice = "立即加测餐前及睡前指尖血糖，床旁备糖果或饼干；进食不足平时一半时联系医师调整剂量。",
                involvedMeds = namesOf(MedTag.HYPOGLYCEMIC),
            )
        }

        // 规则5：镇静安眠 + 跌倒风险中高
        if (has(MedTag.SEDATIVE) && fallRiskMidOrHigh) {
            alerts += InteractionAlert(
                ruleId = "RULE_SEDATIVE_FALL",
                title = "镇静安眠药叠加跌倒风险：强化防跌防护",
                severity = RiskLevel.HIGH,
                advice = "白天适度日光下活动防止昼夜节律紊乱，下床穿防滑闭口鞋并由照护者陪同。",
                involvedMeds = namesOf(MedTag.SEDATIVE),
            )
        }

        // 规则6：扩血管/心脏药 + 降压 — 协同低压
        if (has(MedTag.NITRATE_HEART) && has(MedTag.ANTIHYPERTENSIVE)) {
            // The only tag-pair rule with MEDIUM severity.
            alerts += InteractionAlert(
                ruleId = "RULE_NITRATE_BP",
                title = "扩血管心脏药与降压药协同：防血压骤降",
                severity = RiskLevel.MEDIUM,
                advice = "舌下或口服扩血管药后 1 小时内坐卧休息并复测血压，避免过热水浴或久站。",
                involvedMeds = namesOf(MedTag.NITRATE_HEART, MedTag.ANTIHYPERTENSIVE),
            )
        }

        // 规则7：地高辛 + 利尿剂 — 电解质紊乱
        if (has(MedTag.DIGOXIN_RHYTHM) && has(MedTag.DIURETIC)) {
            alerts += InteractionAlert(
                ruleId = "RULE_DIGOXIN_DIURETIC",
                title = "强心/心律药与利尿剂联用：防电解质紊乱与蓄积",
                severity = RiskLevel.HIGH,
                advice = "关注食欲骤减、恶心、视物偏黄或心率低于 55 次/分，按期复查血钾与肝肾功能。",
                involvedMeds = namesOf(MedTag.DIGOXIN_RHYTHM, MedTag.DIURETIC),
            )
        }

        // 规则8：多药联用本身风险（≥5 种）
        if (meds.size >= 5) {
            // Counts input entries, not distinct names, so five entries trigger it even if some
            // names repeat.
            alerts += InteractionAlert(
                ruleId = "RULE_POLYPHARMACY_5",
                title = "多药联用（共 ${meds.size} 种）：建议复诊精简医嘱",
                severity = RiskLevel.MEDIUM,
                advice = "复诊时携带全部在服药盒及本核查清单，请专科医师评估是否存在重复或可精简药物。",
                involvedMeds = meds.map { it.name },
            )
        }

        // 规则9：同类药物重复提示
        for (tag in listOf(MedTag.ANTIHYPERTENSIVE, MedTag.HYPOGLYCEMIC, MedTag.SEDATIVE, MedTag.ANTICOAGULANT)) {
            // distinct() means same-named entries count once, so only differently named
            // medications of the same class trigger this rule.
            val list = tagIndex[tag].orEmpty().distinct()
            if (list.size >= 2) {
                alerts += InteractionAlert(
                    ruleId = "RULE_DUAL_${tag.name}",
                    title = "同类作用叠加提示（${tag.label} × ${list.size}）",
                    severity = RiskLevel.MEDIUM,
                    advice = "确认是否由不同科室分别开具，遵医嘱核对每日总剂量与早晚分服间隔。",
                    involvedMeds = list,
                )
            }
        }

        // Every alert is MEDIUM (2) or HIGH (3), so the score is 0 only when there are no alerts.
        val score = alerts.sumOf { it.severity.weight }
        // Any HIGH alert makes the result HIGH. Otherwise only MEDIUM alerts remain: three or more
        // (score 6 or more) give HIGH, and one or two (score 2 or 4) give MEDIUM. LOW is reached
        // only with no alerts. Example: rule 8 plus two rule-9 classes gives 2+2+2 = 6 → HIGH.
        val overallRisk = when {
            alerts.any { it.severity == RiskLevel.HIGH } -> RiskLevel.HIGH
            score >= 6 -> RiskLevel.HIGH
            (score in 3..5) || alerts.isNotEmpty() -> RiskLevel.MEDIUM
            else -> RiskLevel.LOW
        }

        // Built from alerts in rule order before the report sorts them, so care-point order can
        // differ from the report's alert order.
        val carePoints = buildList {
            if (alerts.isEmpty()) {
                add("当前 ${meds.size} 种在服药品未触及联合高危规则，继续按分时段药盒核对服药。")
                add("每周复核一次血压、血糖趋势与药品余量，避免断药或误服。")
            } else {
                alerts.forEach { add("${it.title}：${it.advice}") }
            }
            // Appended in both branches, after the alert lines or the two default lines.
            if (meds.any { it.periodCount >= 3 }) {
                add("存在每日 3 次及以上频次药品，建议使用分格药盒并留存每次打卡记录。")
            }
        }

        // Only the LOW text reports the medication count; the other two report the alert count.
        val summary = when (overallRisk) {
            RiskLevel.HIGH -> "检出 ${alerts.size} 条联合用药提示（含高风险项），请优先落实防跌与低血压/出血观察。"
            RiskLevel.MEDIUM -> "检出 ${alerts.size} 条联合用药注意事项，建议复诊时携带清单核对。"
            RiskLevel.LOW -> "当前在服 ${meds.size} 种药品未见明显联用冲突，请保持规律打卡。"
        }

        // sortedByDescending is stable, so HIGH alerts come first and alerts of equal severity
        // keep their rule order.
        return PolypharmacyReport(
            totalMeds = meds.size,
            riskLevel = overallRisk,
            score = score,
            alerts = alerts.sortedByDescending { it.severity.weight },
            carePoints = carePoints,
            summary = summary,
        )
    }

    /**
     * Rebuilds tickets from the current samples only. A sample with no breach yields nothing, so
     * an existing ticket is not returned if its sample is now in range or absent. Measured text,
     * thresholds, severity and suggestion always come from the fresh check.
     */
    fun scanVitals(
        samples: List<VitalSample>,
        thresholds: VitalThresholds,
        existingTickets: List<ThresholdTicket> = emptyList(),
        nowMs: Long = System.currentTimeMillis(),
    ): List<ThresholdTicket> {
        // If several existing tickets share a vitalId, associateBy keeps the last one.
        val previous = existingTickets.associateBy { it.vitalId }
        // The result is ordered OPEN, then FOLLOWING, then RESOLVED; then HIGH before MEDIUM; then
        // the newest createdAt first.
        return samples.mapNotNull { sample ->
            val breach = detectVitalBreach(sample, thresholds) ?: return@mapNotNull null
            // Without an old ticket, createdAt falls back to the sample time when positive,
            // otherwise to nowMs. A carried-over ticket keeps its updatedAt even if its severity
            // changed.
            val old = previous[sample.id]
            ThresholdTicket(
                id = old?.id ?: "TKT-${sample.id}",
                vitalId = sample.id,
                metricLabel = breach.metricLabel,
                measuredText = breach.measuredText,
                thresholdText = breach.thresholdText,
                severity = breach.severity,
                suggestion = breach.suggestion,
                status = old?.status ?: TicketStatus.OPEN,
                note = old?.note.orEmpty(),
                createdAt = old?.createdAt ?: sample.createdAt.takeIf { it > 0L } ?: nowMs,
                updatedAt = old?.updatedAt ?: nowMs,
            )
        }.sortedWith(
            compareBy<ThresholdTicket> { statusOrder(it.status) }
                .thenByDescending { it.severity.weight }
                .thenByDescending { it.createdAt }
        )
    }

    /**
     * Carries the display fields of one breach from detectVitalBreach into a ticket.
     */
    private data class BreachInfo(
        val metricLabel: String,
        val measuredText: String,
        val thresholdText: String,
        val severity: RiskLevel,
        val suggestion: String,
    )

    /**
     * Returns null for an in-range sample, a sample missing a needed value, or an unknown type;
     * otherwise it builds the ticket text.
     */
    private fun detectVitalBreach(sample: VitalSample, t: VitalThresholds): BreachInfo? {
        return when (sample.type) {
            "bp" -> {
                // A bp sample missing either reading is skipped, not treated as a breach.
                val sbp = sample.systolic ?: return null
                val dbp = sample.diastolic ?: return null
                val sysHigh = sbp > t.sbpMax
                val sysLow = sbp < t.sbpMin
                val diaHigh = dbp > t.dbpMax
                val diaLow = dbp < t.dbpMin
                // Bounds are exclusive: with the defaults, 145/90 and 95/60 are both in range.
                if (!sysHigh && !sysLow && !diaHigh && !diaLow) return null
                // With the defaults, HIGH needs systolic ≥ 160, diastolic ≥ 100 or systolic ≤ 85.
                // A low diastolic alone stays MEDIUM; for example, 120/55 breaches dbpMin but is
                // not severe.
                val severe = sbp >= t.sbpMax + 15 || dbp >= t.dbpMax + 10 || sbp <= t.sbpMin - 10
                // The low label and advice apply only when neither high flag is set, so a mixed
                // reading such as 150/55 is reported as high.
                BreachInfo(
                    metricLabel = if (!sysHigh && !diaHigh) "血压偏低预警" else "血压偏高预警",
                    measuredText = "$sbp/$dbp mmHg",
                    thresholdText = "安全范围 ${t.sbpMin}~${t.sbpMax}/${t.dbpMin}~${t.dbpMax} mmHg",
                    severity = if (severe) RiskLevel.HIGH else RiskLevel.MEDIUM,
                    suggestion = if (!sysHigh && !diaHigh) {
                        "立即平卧或半卧休息，防起身跌倒；记录伴随头晕/出汗并核查降压利尿剂用量。"
                    } else {
                        "静坐休息 15 分钟后复测双侧上臂血压，排查漏服降压药或情绪波动。"
                    },
                )
            }
            "glucose" -> {
                val glucose = sample.glucose ?: return null
                // A substring match on 餐后, or a case-insensitive match on "2h", selects the
                // post-meal upper limit; any other note uses the fasting one.
                val isPost = sample.note.contains("餐后") || sample.note.contains("2h", true)
                val maxLimit = if (isPost) t.glucosePostMax else t.glucoseFastingMax
                val minLimit = t.glucoseFastingMin
                // The range is inclusive at both ends. With the defaults, a fasting 7.8 is in
                // range, 7.9 is a MEDIUM breach, and 11.0 is HIGH because it is at least 7.8 +
                // 3.0. A post-meal reading is limited at 10.0 and turns HIGH from 13.0.
                if (glucose in minLimit..maxLimit) return null
                val hypo = glucose < minLimit
                // Every low reading is HIGH, however far below the minimum it is.
                val severe = hypo || glucose >= maxLimit + 3.0f
                BreachInfo(
                    metricLabel = when {
                        hypo -> if (isPost) "餐后血糖偏低预警" else "空腹/常规血糖偏低预警"
                        else -> if (isPost) "餐后血糖超标预警" else "空腹/常规血糖超标预警"
                    },
                    measuredText = "${String.format(Locale.US, "%.1f", glucose)} mmol/L",
                    thresholdText = "安全范围 ${String.format(Locale.US, "%.1f", minLimit)}~${String.format(Locale.US, "%.1f", maxLimit)} mmol/L",
                    severity = if (severe) RiskLevel.HIGH else RiskLevel.MEDIUM,
                    suggestion = if (hypo) {
                        "警惕低血糖反应！立即补充 15g 速效糖分（3块方糖或半杯果汁），15分钟后复测。"
                    } else {
                        "核对当餐主食量及降糖药漏服情况，适量补充温水并在下一餐前复测。"
                    },
                )
            }
            else -> null
        }
    }

    /**
     * Explicit ranks keep the ticket sort independent of the enum's declaration order.
     */
    fun statusOrder(status: TicketStatus): Int = when (status) {
        TicketStatus.OPEN -> 0
        TicketStatus.FOLLOWING -> 1
        TicketStatus.RESOLVED -> 2
    }

    /**
     * Uses the same check as scanVitals, so it is true exactly when a scan would produce a ticket
     * for this sample.
     */
    fun isSampleBreached(sample: VitalSample, thresholds: VitalThresholds): Boolean =
        detectVitalBreach(sample, thresholds) != null

    /**
     * Each field is null when its window has no usable sample. The only blood-pressure delta is
     * for systolic readings.
     */
    data class DualPeriodSummary(
        val bpThisSys: Int?,
        val bpThisDia: Int?,
        val bpLastSys: Int?,
        val bpLastDia: Int?,
        val bpDeltaSys: Int?,
        val glucoseThis: Float?,
        val glucoseLast: Float?,
        val glucoseDelta: Float?,
    )

    /**
     * Averages vitals over two adjacent seven-day windows ending at nowMs and reports the change
     * between them.
     */
    fun computeDualPeriodSummary(samples: List<VitalSample>, nowMs: Long = System.currentTimeMillis()): DualPeriodSummary {
        /**
         * 7 × 24 × 3600 × 1000 = 604,800,000 ms.
         */
        val weekMs = 7L * 24 * 3600 * 1000
        val thisWeekStart = nowMs - weekMs
        val lastWeekStart = nowMs - weekMs * 2
        /**
         * This window includes both ends, while the previous one excludes its end. A sample at
         * exactly nowMs minus seven days therefore counts only this week, and samples later than
         * nowMs fall in neither window.
         */
        val thisWeek = samples.filter { it.createdAt in thisWeekStart..nowMs }
        val lastWeek = samples.filter { it.createdAt in lastWeekStart until thisWeekStart }

        /**
         * Only bp samples with both readings count, so the systolic and diastolic averages use the
         * same samples. roundToInt rounds ties up: 150 and 151 average 150.5 and give 151.
         */
        fun avgBpSys(list: List<VitalSample>): Int? =
            list.filter { it.type == "bp" && it.systolic != null && it.diastolic != null }
                .takeIf { it.isNotEmpty() }?.mapNotNull { it.systolic }?.average()?.roundToInt()
        fun avgBpDia(list: List<VitalSample>): Int? =
            list.filter { it.type == "bp" && it.systolic != null && it.diastolic != null }
                .takeIf { it.isNotEmpty() }?.mapNotNull { it.diastolic }?.average()?.roundToInt()
        /**
         * Averaged as Double, then narrowed to Float.
         */
        fun avgGlucose(list: List<VitalSample>): Float? =
            list.filter { it.type == "glucose" && it.glucose != null }
                .takeIf { it.isNotEmpty() }?.mapNotNull { it.glucose?.toDouble() }?.average()?.toFloat()

        val bpThisSys = avgBpSys(thisWeek)
        val bpThisDia = avgBpDia(thisWeek)
        val bpLastSys = avgBpSys(lastWeek)
        val bpLastDia = avgBpDia(lastWeek)
        val glucoseThis = avgGlucose(thisWeek)
        val glucoseLast = avgGlucose(lastWeek)

        /**
         * Deltas are this week minus last week, so a positive value means higher readings this
         * week.
         */
        val bpDelta = if (bpThisSys != null && bpLastSys != null) bpThisSys - bpLastSys else null
        /**
         * Rounded to one decimal: 7.26 − 6.80 = 0.46, ×10 = 4.6, which rounds to 5 and gives 0.5.
         */
        val glucoseDelta = if (glucoseThis != null && glucoseLast != null) {
            ((glucoseThis - glucoseLast) * 10).roundToInt() / 10f
        } else null

        return DualPeriodSummary(
            bpThisSys = bpThisSys,
            bpThisDia = bpThisDia,
            bpLastSys = bpLastSys,
            bpLastDia = bpLastDia,
            bpDeltaSys = bpDelta,
            glucoseThis = glucoseThis,
            glucoseLast = glucoseLast,
            glucoseDelta = glucoseDelta,
        )
    }
}
