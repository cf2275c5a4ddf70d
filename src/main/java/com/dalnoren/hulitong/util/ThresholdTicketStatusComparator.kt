/*
 * Orders ThresholdTicket items by the ascending ClinicalGuardEngine.statusOrder value of their
 * status.
 */
package com.dalnoren.hulitong.util

class ThresholdTicketStatusComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(ClinicalGuardEngine.statusOrder((a as ClinicalGuardEngine.ThresholdTicket).status), ClinicalGuardEngine.statusOrder((b as ClinicalGuardEngine.ThresholdTicket).status))
    }
}
