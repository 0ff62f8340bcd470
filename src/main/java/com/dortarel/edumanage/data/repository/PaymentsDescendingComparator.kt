/*
 * Orders payments newest first by comparing dates with arguments reversed.
 */
package com.dortarel.edumanage.data.repository

internal class PaymentsDescendingComparator : Comparator<Payment> {
    override fun compare(o1: Payment, o2: Payment): Int {
        return compareValues(o2.date, o1.date)
    }
}
