/*
 * Swaps the arguments to compareValues so that payments with later dates sort first.
 */
package com.dortarel.edumanage.data.repository

// Descending by date
class PaymentDateComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((b as Payment).date, (a as Payment).date)
            }
}
