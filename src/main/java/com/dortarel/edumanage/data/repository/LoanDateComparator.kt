/*
 * Reverses the natural dateEmprunt order by comparing b before a, so later dateEmprunt values come
 * first.
 */
package com.dortarel.edumanage.data.repository

// Descending by borrow date
class LoanDateComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((b as Loan).dateEmprunt,  (a as Loan).dateEmprunt)
            }
}
