/*
 * Wraps a list of EvalRepechageEleve rows with the mode, the selected year and class, and the
 * lists they are chosen from.
 */
package com.dortarel.edumanage.data.network

/**
 * stats is nullable, so callers must check it before reading.
 */
data class EvalRepechageData(
    val mode:     String,
    val annee:    String,
    val annees:   List<String>,
    val classes:  List<String>,
    val classe:   String,
    val eleves:   List<EvalRepechageEleve>,
    val stats:    EvalRepechageStats?
)
