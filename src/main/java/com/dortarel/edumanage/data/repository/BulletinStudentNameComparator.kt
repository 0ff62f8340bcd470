/*
 * Sorts BulletinStudentSummary items ascending by their student's fullName; any other type throws
 * ClassCastException.
 */
package com.dortarel.edumanage.data.repository

class BulletinStudentNameComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
                return compareValues((a as BulletinStudentSummary).student.fullName, (b as BulletinStudentSummary).student.fullName)
            }
}
