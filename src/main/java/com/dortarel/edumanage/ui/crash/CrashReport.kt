package com.dortarel.edumanage.ui.crash

/**
 * Journal de plantage « boîte noire » : écran, erreur, trace, horodatage et version,
 * conservé en attente puis renvoyé par [CrashReportDialog].
 */
data class CrashReport(
    val screen: String,
    val error: String,
    val trace: String,
    val at: Long,
    val version: String,
)
