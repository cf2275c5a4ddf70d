/*
 * Simulates a clinical sync. After a 450 ms suspending delay, it runs and saves a polypharmacy
 * check through ClinicalGuardStore, reads the open ticket count, and marks the new receipt id and
 * time as synced. It returns those figures in a SyncReceipt.
 */
package com.dalnoren.hulitong.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

object MockClinicalSyncRepository {
    data class SyncReceipt(
        val receiptId: String,
        val syncedAt: Long,
        val polyAlertCount: Int,
        val openTicketCount: Int
    )

    private val seq = AtomicInteger(1000)

    suspend fun syncGuardSnapshot(): SyncReceipt {
        delay(450)
        val now = System.currentTimeMillis()
        val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(now))
        /**
         * The suffix is now % 9000 plus the incremented counter modulo 1000, clamped to
         * 1000..9999; for example, 500 + 1 gives 501, which clamps to 1000.
         */
        val rid = "KT-$day-${((now % 9000).toInt() + seq.incrementAndGet() % 1000).coerceIn(1000, 9999)}"
        val report = ClinicalGuardStore.runAndSavePolypharmacyCheck()
        val open = ClinicalGuardStore.getOpenTicketCount()
        ClinicalGuardStore.markSynced(rid, now)
        return SyncReceipt(
            receiptId = rid,
            syncedAt = now,
            polyAlertCount = report.alerts.size,
            openTicketCount = open
        )
    }
}
