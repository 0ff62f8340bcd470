/*
 * Orders loans newest first by comparing dateEmprunt with arguments reversed.
 */
package com.dortarel.edumanage.data.repository

internal class LoansDescendingComparator : Comparator<Loan> {
    override fun compare(o1: Loan, o2: Loan): Int {
        return compareValues(o2.dateEmprunt, o1.dateEmprunt)
    }
}
