/*
 * Sorts Student items ascending by fullName, using the same key as StudentsOfClassNameComparator.
 */
package com.dortarel.edumanage.data.repository

class StudentsForYearNameComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as Student).fullName, (b as Student).fullName)
            }
}
