package com.dortarel.edumanage.data.repository

/**
 * classAverage may be null, so callers must handle a missing average.
 */
data class BulletinClassSummary(
    val classe: ClassOption,
    val studentCount: Int,
    val evaluatedCount: Int,
    val classAverage: Double?
)
