package com.dortarel.edumanage.data.repository

// Sorts by full name, or by matricule when the name is blank
class TeacherDisplayNameComparator<T> : Comparator<Any> {
public override fun compare(a: Any, b: Any): Int {
               // Whitespace-only names count as blank; String order is case-sensitive, uppercase
               // before lowercase.
               return compareValues((a as TeacherProfile).fullName.ifBlank { a.matricule }, (b as TeacherProfile).fullName.ifBlank { b.matricule })
           }
}
