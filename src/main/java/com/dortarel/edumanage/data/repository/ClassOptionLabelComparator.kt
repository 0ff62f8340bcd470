/*
 * Sorts ClassOption items ascending by label; casting any other argument throws
 * ClassCastException.
 */
package com.dortarel.edumanage.data.repository

class ClassOptionLabelComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as ClassOption).label, (b as ClassOption).label)
            }
}
