package com.dortarel.edumanage.data.repository

/** Une classe, les cours qui y sont enseignés et son effectif. */
data class ClassTeachingGroup(
    val classe: ClassOption,
    val courses: List<TeachingSlot>,
    val studentCount: Int = 0,
)
