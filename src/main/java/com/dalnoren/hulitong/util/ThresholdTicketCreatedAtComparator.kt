/*
 * Uses the wrapped comparator first and breaks its ties by createdAt descending, so the larger
 * createdAt comes first among equals.
 */
package com.dalnoren.hulitong.util

class ThresholdTicketCreatedAtComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val diff = comparator.compare(a, b)
        return if (diff == 0) {
            compareValues((b as ClinicalGuardEngine.ThresholdTicket).createdAt, (a as ClinicalGuardEngine.ThresholdTicket).createdAt)
        } else {
            diff
        }
    }
}
