/*
 * Orders InteractionAlert items by severity weight in descending order, so heavier alerts sort
 * first.
 */
package com.dalnoren.hulitong.util

class InteractionAlertSeverityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as ClinicalGuardEngine.InteractionAlert).severity.weight, (a as ClinicalGuardEngine.InteractionAlert).severity.weight)
    }
}
