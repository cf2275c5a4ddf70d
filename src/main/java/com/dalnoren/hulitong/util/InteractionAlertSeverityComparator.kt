/*
 * Orders InteractionAlert items by severity weight in descending order, so heavier alerts sort
 * first.
 */
package com.dalnoren.hulitong.util

class InteractionAlertSeverityComparator : Comparator<ClinicalGuardEngine.InteractionAlert> {
    override fun compare(a: ClinicalGuardEngine.InteractionAlert, b: ClinicalGuardEngine.InteractionAlert): Int {
        return compareValues(b.severity.weight, a.severity.weight)
    }
}
