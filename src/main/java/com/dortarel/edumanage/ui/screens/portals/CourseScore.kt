/*
 * Holds a course's optional mark out of max, plus its percentage.
 */
package com.dortarel.edumanage.ui.screens.portals

/** Un cours et sa cote, notée sur un maximum. */
data class CourseScore(val name: String, val cote: Double?, val max: Int) {
    /**
     * For example, 15 out of 20 gives 75.0; a null mark or a max of 0 or less gives null.
     */
    val pct: Double? get() = if (cote == null || max <= 0) null else cote / max * 100.0
}
