/*
 * Sorts class options by their label, ascending, using natural string ordering.
 */
package com.dortarel.edumanage.data.repository

internal class ClassOptionsComparator : Comparator<ClassOption> {
    override fun compare(
        o1: ClassOption,
        o2: ClassOption
    ): Int {
        return compareValues(o1.label,o2.label)
    }

}
