/*
 * Orders ponderation rows ascending by their slot's nomCours in natural string order.
 */
package com.dortarel.edumanage.data.repository

internal class PonderationRowsBySlotComparator : Comparator<PonderationRow>{
    override fun compare(p0: PonderationRow, p1: PonderationRow): Int {
        return compareValues(p0.slot.nomCours,p1.slot.nomCours)
    }
}
