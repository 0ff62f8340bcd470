package com.dortarel.edumanage.data.repository

/**
 * classAverage may be null, so callers must handle a missing average.
 */
data class BulletinClassSummary(
    val classe: ClassOption,
    val studentCount: Int,
    val evaluatedCount: Int,
    val classAverage: Double?
) {
    /** Moyenne de la classe en pourcentage (les cotes sont sur 20) ; 0 sans note. */
    val avgPercent: Double get() = (classAverage ?: 0.0) * 5

    /** Moyenne de classe d'au moins 90 %. */
    val passRate90: Boolean get() = avgPercent >= 90.0
}
