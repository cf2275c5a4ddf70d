/*
 * Wraps another comparator and, only when it reports a tie, orders ThresholdTicket items by
 * severity weight descending, so heavier tickets come first.
 */
package com.dalnoren.hulitong.util

class ThresholdTicketSeverityComparator(private val comparator: Comparator<ClinicalGuardEngine.ThresholdTicket>) : Comparator<ClinicalGuardEngine.ThresholdTicket> {
    override fun compare(a: ClinicalGuardEngine.ThresholdTicket, b: ClinicalGuardEngine.ThresholdTicket): Int {
        val diff = comparator.compare(a, b)
        return if (diff == 0) {
            compareValues(b.severity.weight, a.severity.weight)
        } else {
            diff
        }
    }
}
