package com.dortarel.edumanage.data.repository

/** Une classe et ses élèves classés. */
data class ClassRanking(
    val classe: ClassOption,
    val students: List<RankedStudent>,
)
