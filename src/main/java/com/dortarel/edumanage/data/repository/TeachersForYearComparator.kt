/*
 * Orders teachers by full name, substituting matricule when the name is blank so unnamed teachers
 * still sort sensibly.
 */
package com.dortarel.edumanage.data.repository

internal class TeachersForYearComparator : Comparator<TeacherProfile> {
    override fun compare(
        o1: TeacherProfile,
        o2: TeacherProfile
    ): Int {
        return compareValues(if(o1.fullName.isBlank()) o1.matricule else o1.fullName,if(o2.fullName.isBlank()) o2.matricule else o2.fullName)
    }
}
