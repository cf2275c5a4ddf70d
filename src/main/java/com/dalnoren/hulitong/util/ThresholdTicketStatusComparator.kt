/*
 * Orders ThresholdTicket items by the ascending ClinicalGuardEngine.statusOrder value of their
 * status.
 */
package com.dalnoren.hulitong.util

class ThresholdTicketStatusComparator : Comparator<ClinicalGuardEngine.ThresholdTicket> {
    override fun compare(a: ClinicalGuardEngine.ThresholdTicket, b: ClinicalGuardEngine.ThresholdTicket): Int {
        return compareValues(ClinicalGuardEngine.statusOrder(a.status), ClinicalGuardEngine.statusOrder(b.status))
    }
}
