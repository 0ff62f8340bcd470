/*
 * Orders class options ascending by label, using the same rule as ClassOptionsComparator.
 */
package com.dortarel.edumanage.data.repository

internal class ClassOptionsWithEnrollmentsComparator : Comparator<ClassOption> {
    override fun compare(
        o1: ClassOption,
        o2: ClassOption
    ): Int {
        return compareValues(o1.label,o2.label)
    }
}
