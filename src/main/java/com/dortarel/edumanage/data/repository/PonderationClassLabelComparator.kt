/*
 * Sorts Pairs ascending by the label of each first element, which must be a ClassOption; the
 * second element is ignored.
 */
package com.dortarel.edumanage.data.repository

class PonderationClassLabelComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues(((a as Pair<*,*>).first as ClassOption).label, ((b as Pair<*,*>).first as ClassOption).label)
            }
}
