/*
 * Sorts bulletin student summaries by the nested student's full name in ascending natural order.
 */
package com.dortarel.edumanage.data.repository

internal class BulletinStudentsForClassComparator : Comparator<BulletinStudentSummary> {
    override fun compare(
        o1: BulletinStudentSummary,
        o2: BulletinStudentSummary
    ): Int {
        return compareValues(o1.student.fullName,o2.student.fullName)
    }

}
