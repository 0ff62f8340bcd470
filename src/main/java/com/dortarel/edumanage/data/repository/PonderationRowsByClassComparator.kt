/*
 * Orders pairs by the label of their ClassOption first element, ignoring the second element.
 */
package com.dortarel.edumanage.data.repository

internal class PonderationRowsByClassComparator : Comparator<Pair<ClassOption,*>>{
    override fun compare(p0: Pair<ClassOption, *>, p1: Pair<ClassOption, *>): Int {
        return compareValues(p0.first.label,p1.first.label)
    }
}
