/*
 * Keeps the clinical-guard state in MMKV as Gson JSON strings: vital thresholds, the threshold
 * ticket ledger, per-order medicine tags, checked care points, the last polypharmacy report and a
 * sync state. Reads fall back to defaults or empty values whenever a key is blank or its JSON
 * fails to parse. Changes to thresholds, tags, care points and tickets call markPending, which
 * flips the state back to PENDING until markSynced records an upload. Ticket reads rescan
 * VitalsStore against the current thresholds on every call and write the result back, so the
 * ledger tracks the vitals records.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 安全中枢本地仓库（MMKV + Gson）。持久化：阈值 / 阈值工单 / 多药标签 /
 * 关怀要点勾选 / 最近一次综合用药评估 / 同步状态机（离线优先）。
 */
object ClinicalGuardStore {

    /**
     * Persisted key names; renaming one leaves its existing saved data unread, so each read falls
     * back to its default.
     */
    private const val KEY_THRESHOLDS = "cg_vital_thresholds"
    private const val KEY_TICKETS = "cg_threshold_tickets"
    private const val KEY_MED_TAGS = "cg_med_tags_map"
    private const val KEY_LAST_REPORT = "cg_last_poly_report"
    private const val KEY_LAST_REPORT_SOURCE = "cg_last_poly_report_source"
    private const val KEY_CHECKED_CARE_POINTS = "cg_checked_care_points"
    private const val KEY_SYNC_STATE = "cg_sync_state"
    private const val KEY_SYNC_RECEIPT = "cg_sync_receipt_id"
    private const val KEY_SYNC_TIME = "cg_sync_time"

    /**
     * Values written under KEY_SYNC_STATE; getSyncState returns PENDING when nothing has been
     * written yet.
     */
    const val SYNC_SYNCED = "SYNCED"
    const val SYNC_PENDING = "PENDING"

    private val gson = Gson()

    // ============================================================
    // 阈值配置
    // ============================================================

    fun getThresholds(): ClinicalGuardEngine.VitalThresholds {
        // A blank value means never saved; a parse error or a null parse result also yields
        // default thresholds rather than an exception.
        val json = MMKVStore.getString(KEY_THRESHOLDS, "")
        return if (json.isBlank()) {
            ClinicalGuardEngine.VitalThresholds()
        } else {
            try {
                gson.fromJson(json, ClinicalGuardEngine.VitalThresholds::class.java)
                    ?: ClinicalGuardEngine.VitalThresholds()
            } catch (e: Exception) {
                ClinicalGuardEngine.VitalThresholds()
            }
        }
    }

    /**
     * 阈值被改写即标记"待同步"，并用新阈值重算工单台账。
     */
    fun saveThresholds(thresholds: ClinicalGuardEngine.VitalThresholds) {
        // Must be written before refreshTicketsFromVitals runs, because that rescan reads the
        // thresholds back through getThresholds.
        MMKVStore.putString(KEY_THRESHOLDS, gson.toJson(thresholds))
        markPending()
        refreshTicketsFromVitals()
    }

    // ============================================================
    // 多药标签
    // ============================================================

    /** 全量标签映射：医嘱 ID -> 药品标签集合 */
    fun getAllSavedMedTags(): Map<String, Set<ClinicalGuardEngine.MedTag>> {
        // Stored as order ID to a list of enum names; unknown names are dropped one by one, so an
        // entry whose names are all unknown reads as an empty set.
        val json = MMKVStore.getString(KEY_MED_TAGS, "{}")
        return try {
            val type = object : TypeToken<Map<String, List<String>>>() {}.type
            val raw: Map<String, List<String>> = gson.fromJson(json, type) ?: emptyMap()
            raw.mapValues { entry ->
                entry.value.mapNotNull { code ->
                    try {
                        ClinicalGuardEngine.MedTag.valueOf(code)
                    } catch (e: Exception) {
                        null
                    }
                }.toSet()
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * 获取某条医嘱的标签集合：若从未人工标注过，则用规则引擎按药名自动推断一次。
     */
    fun getTagsForMedicine(med: MedicineStore.MedicineItem): Set<ClinicalGuardEngine.MedTag> {
        val saved = getAllSavedMedTags()[med.id]
        // An empty or missing saved set falls back to name-based inference, so clearing all saved
        // tags puts the inferred ones back.
        if (!saved.isNullOrEmpty()) return saved
        return ClinicalGuardEngine.inferTagsFromName(med.name)
    }

    /**
     * 切换某条医嘱上的某个标签（点选即生效），返回切换后的最新标签集合。
     * 语义：若已勾选则取消；若未勾选则添加。取消后若为空则回退为 OTHER。
     */
    fun toggleMedTag(med: MedicineStore.MedicineItem, tag: ClinicalGuardEngine.MedTag): Set<ClinicalGuardEngine.MedTag> {
        val all = getAllSavedMedTags().toMutableMap()
        // Starts from the effective set, inferred ones included, so the first toggle also persists
        // every inferred tag. Example: inferred {A}, toggle A gives an empty set, which becomes
        // {OTHER}.
        val current = getTagsForMedicine(med).toMutableSet()
        if (current.contains(tag)) {
            current.remove(tag)
            // OTHER is the floor: toggling OTHER when it is the only tag removes it and then adds
            // it straight back.
            if (current.isEmpty()) current.add(ClinicalGuardEngine.MedTag.OTHER)
        } else {
            // 业务语义：选中"其他"等同清空其他语义标签
            if (tag == ClinicalGuardEngine.MedTag.OTHER) {
                current.clear()
                current.add(ClinicalGuardEngine.MedTag.OTHER)
            } else {
                current.remove(ClinicalGuardEngine.MedTag.OTHER)
                current.add(tag)
            }
        }
        all[med.id] = current
        // Written as enum names to match the List<String> shape that getAllSavedMedTags parses.
        val serial = all.mapValues { it.value.map { t -> t.name } }
        MMKVStore.putString(KEY_MED_TAGS, gson.toJson(serial))
        markPending()
        return current
    }

    // ============================================================
    // 综合用药评估
    // ============================================================

    /**
     * 用当前档案里的用药记录重新跑一次综合用药评估并落盘，返回评估报告。
     * 上下文判断：最近一次观察记录若为"偏少"或"拒食"、最近一次饮食记录若为"偏少"、"拒食"或"担食"，
     * 记作进食不佳；最近一次跌倒风险为"中危/高危"，记作跌倒中高危。
     */
    fun runAndSavePolypharmacyCheck(): ClinicalGuardEngine.PolypharmacyReport {
        val items = MedicineStore.getMedicineList()
        val inputs = items.map {
            ClinicalGuardEngine.MedCheckInput(
                id = it.id,
                name = it.name,
                tags = getTagsForMedicine(it),
                periodCount = it.periods().size.coerceAtLeast(1)
            )
        }
        // Only the first element of each list is treated as the most recent record; an empty list
        // gives null, and a null appetite or risk level is not in any of the lists, so that flag
        // is false.
        val latestObs = ObservationStore.getAll().firstOrNull()
        val latestDiet = DietStore.getAllDietRecords().firstOrNull()
        // Either source alone is enough to set poorIntake.
        val poorIntake = latestObs?.appetite in listOf("偏少", "拒食") ||
                latestDiet?.appetite in listOf("偏少", "拒食", "担食")
        val latestFall = FallAssessmentStore.getLatestAssessment()
        val fallHighRisk = latestFall?.riskLevel in listOf("中危", "高危")
        val report = ClinicalGuardEngine.evaluatePolypharmacy(inputs, poorIntake, fallHighRisk)
        // Saves the report but does not mark the store pending.
        MMKVStore.putString(KEY_LAST_REPORT, gson.toJson(report))
        MMKVStore.putString(KEY_LAST_REPORT_SOURCE, reportSource(items))
        return report
    }

    /** The orders and saved tags a report is computed from; the saved report is stale once they change. */
    private fun reportSource(items: List<MedicineStore.MedicineItem>): String =
        gson.toJson(items) + MMKVStore.getString(KEY_MED_TAGS, "{}")

    /** 最近一次落盘的评估报告；从未评估过或医嘱、标签已变化则现场跑一次 */
    fun getLatestPolypharmacyReport(): ClinicalGuardEngine.PolypharmacyReport {
        val json = MMKVStore.getString(KEY_LAST_REPORT, "")
        if (json.isNotBlank()) {
            try {
                val parsed = gson.fromJson(json, ClinicalGuardEngine.PolypharmacyReport::class.java)
                val items = MedicineStore.getMedicineList()
                // The stored report is current only while the orders and their saved tags are the
                // ones it was computed from.
                if (parsed != null && parsed.totalMeds == items.size &&
                    MMKVStore.getString(KEY_LAST_REPORT_SOURCE, "") == reportSource(items)) {
                    return parsed
                }
            } catch (e: Exception) {
                // 解析失败则重新计算
            }
        }
        return runAndSavePolypharmacyCheck()
    }

    // ============================================================
    // 关怀检查点勾选
    // ============================================================

    fun getCheckedCarePoints(): Set<String> {
        val json = MMKVStore.getString(KEY_CHECKED_CARE_POINTS, "[]")
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            // A parse error or null result reads as no checked points.
            gson.fromJson(json, type) ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    /** 切换关怀要点勾选状态，返回切换后是否为已勾选 */
    fun toggleCarePoint(point: String): Boolean {
        val set = getCheckedCarePoints().toMutableSet()
        val nowChecked = if (set.contains(point)) {
            set.remove(point)
            false
        } else {
            set.add(point)
            true
        }
        // The whole set is rewritten on each toggle.
        MMKVStore.putString(KEY_CHECKED_CARE_POINTS, gson.toJson(set))
        markPending()
        return nowChecked
    }

    // ============================================================
    // 阈值工单台账
    // ============================================================

    private fun readSavedTickets(): List<ClinicalGuardEngine.ThresholdTicket> {
        val json = MMKVStore.getString(KEY_TICKETS, "[]")
        return try {
            val type = object : TypeToken<List<ClinicalGuardEngine.ThresholdTicket>>() {}.type
            // A parse error yields an empty ledger, which the next rescan rebuilds from the
            // vitals.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveTickets(tickets: List<ClinicalGuardEngine.ThresholdTicket>) {
        MMKVStore.putString(KEY_TICKETS, gson.toJson(tickets))
    }

    /**
     * 用最新阈值与档案体征重扫，结合已存工单刷新台账，落盘并返回。
     */
    fun refreshTicketsFromVitals(): List<ClinicalGuardEngine.ThresholdTicket> {
        val vitals = VitalsStore.getAllVitals().map {
            ClinicalGuardEngine.VitalSample(
                id = it.id,
                type = it.type,
                systolic = it.systolic,
                diastolic = it.diastolic,
                glucose = it.glucose,
                note = it.note,
                createdAt = it.createdAt
            )
        }
        // The saved ledger is passed together with the vitals and current thresholds, and whatever
        // scanVitals returns replaces the stored ledger; this path does not mark the store
        // pending.
        val synced = ClinicalGuardEngine.scanVitals(vitals, getThresholds(), readSavedTickets())
        saveTickets(synced)
        return synced
    }

    /** 取工单台账（实时再扫一次，保证与档案体征强一致） */
    fun getTickets(): List<ClinicalGuardEngine.ThresholdTicket> = refreshTicketsFromVitals()

    /** 未闭环工单数 */
    fun getOpenTicketCount(): Int = getTickets().count { it.status != ClinicalGuardEngine.TicketStatus.RESOLVED }

    /** 阈值突破总条数 */
    fun getBreachCount(): Int = getTickets().size

    /**
     * 流转单张工单状态，并标记同步待上传。
     */
    fun transitionTicket(ticketId: String, newStatus: ClinicalGuardEngine.TicketStatus, note: String? = null) {
        // The index is looked up in a freshly rescanned ledger, so it points into the list that
        // gets saved.
        val tickets = getTickets().toMutableList()
        val idx = tickets.indexOfFirst { it.id == ticketId }
        // An unknown ticket ID changes nothing and leaves the sync state as it was.
        if (idx < 0) return
        val old = tickets[idx]
        tickets[idx] = old.copy(
            status = newStatus,
            note = note ?: old.note,
            updatedAt = System.currentTimeMillis()
        )
        saveTickets(tickets)
        markPending()
    }

    // ============================================================
    // 同步状态机（离线优先）
    // ============================================================

    fun getSyncState(): String = MMKVStore.getString(KEY_SYNC_STATE, SYNC_PENDING)

    /**
     * The receipt ID and sync time keep their defaults until the first markSynced.
     */
    fun getSyncReceiptId(): String = MMKVStore.getString(KEY_SYNC_RECEIPT, "")

    fun getSyncTime(): Long = MMKVStore.getLong(KEY_SYNC_TIME, 0L)

    /** 数据改写（阈值/标签/勾选/工单）时调用：回到待同步 */
    fun markPending() {
        // Only the state changes; the previous receipt ID and sync time are kept.
        MMKVStore.putString(KEY_SYNC_STATE, SYNC_PENDING)
    }

    /** 上传成功后落盘同步结果 */
    fun markSynced(receiptId: String, syncedAt: Long) {
        // All three keys are written together so the state, receipt and time describe the same
        // upload.
        MMKVStore.putString(KEY_SYNC_STATE, SYNC_SYNCED)
        MMKVStore.putString(KEY_SYNC_RECEIPT, receiptId)
        MMKVStore.putLong(KEY_SYNC_TIME, syncedAt)
    }

    // ============================================================
    // 双期趋势
    // ============================================================

    /** 基于档案体征的双期汇总 */
    fun getDualPeriodSummary(): ClinicalGuardEngine.DualPeriodSummary {
        val vitals = VitalsStore.getAllVitals().map {
            ClinicalGuardEngine.VitalSample(
                id = it.id,
                type = it.type,
                systolic = it.systolic,
                diastolic = it.diastolic,
                glucose = it.glucose,
                note = it.note,
                createdAt = it.createdAt
            )
        }
        // Uses the same mapping as refreshTicketsFromVitals but only reads: no thresholds, tickets
        // or sync state are involved.
        return ClinicalGuardEngine.computeDualPeriodSummary(vitals)
    }
}
