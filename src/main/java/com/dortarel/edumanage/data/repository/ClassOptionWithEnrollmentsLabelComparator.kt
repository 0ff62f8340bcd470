/*
 * Gives the same ascending ClassOption label ordering as ClassOptionLabelComparator; both
 * arguments must be ClassOption instances.
 */
package com.dortarel.edumanage.data.repository

class ClassOptionWithEnrollmentsLabelComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as ClassOption).label, (b as ClassOption).label)
            }
}
