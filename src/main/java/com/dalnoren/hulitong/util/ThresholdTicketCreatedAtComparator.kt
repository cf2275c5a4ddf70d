/*
 * Uses the wrapped comparator first and breaks its ties by createdAt descending, so the larger
 * createdAt comes first among equals.
 */
package com.dalnoren.hulitong.util

class ThresholdTicketCreatedAtComparator(private val comparator: Comparator<ClinicalGuardEngine.ThresholdTicket>) : Comparator<ClinicalGuardEngine.ThresholdTicket> {
    override fun compare(a: ClinicalGuardEngine.ThresholdTicket, b: ClinicalGuardEngine.ThresholdTicket): Int {
        val diff = comparator.compare(a, b)
        return if (diff == 0) {
            compareValues(b.createdAt, a.createdAt)
        } else {
            diff
        }
    }
}
