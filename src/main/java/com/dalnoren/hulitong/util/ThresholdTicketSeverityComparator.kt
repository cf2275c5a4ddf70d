/*
 * Wraps another comparator and, only when it reports a tie, orders ThresholdTicket items by
 * severity weight descending, so heavier tickets come first.
 */
package com.dalnoren.hulitong.util

class ThresholdTicketSeverityComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val diff = comparator.compare(a, b)
        return if (diff == 0) {
            compareValues((b as ClinicalGuardEngine.ThresholdTicket).severity.weight, (a as ClinicalGuardEngine.ThresholdTicket).severity.weight)
        } else {
            diff
        }
    }
}
