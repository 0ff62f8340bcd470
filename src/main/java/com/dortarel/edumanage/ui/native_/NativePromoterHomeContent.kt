/*
 * Lays out the promoter home screen as a column of optional sections, in a fixed order: error
 * notice, loading placeholder, overview card, global performance, schools, bar chart and alerts.
 * The error shows when non-null, and every other section shows only when its list has entries, so
 * the screen grows as data arrives. Render must run inside a ColumnScope, which the sections stack
 * into.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class NativePromoterHomeContent(
    private val error: String?,
    private val loading: Boolean,
    private val overview: List<NativeMetric>,
    private val onOverview: () -> Unit,
    private val performance: List<NativeMetric>,
    private val year: String,
    private val schools: List<NativeSchoolSummary>,
    private val onAllSchools: () -> Unit,
    private val chart: List<Pair<String, Float>>,
    private val chartTitle: String,
    private val alerts: List<String>,
) {
    @Composable
    fun ColumnScope.Render() {
        error?.let { NativeNotice(it, isError = true) }
        // The placeholder shows only while no overview data exists, so a refresh keeps the loaded
        // cards on screen instead of swapping back to the placeholder.
        if (loading && overview.isEmpty()) NativeLoading(3)
        if (overview.isNotEmpty()) {
            NativeOverviewCard("Vue d'ensemble", "Tous vos établissements", overview, onOverview)
        }
        if (performance.isNotEmpty()) {
            // A blank year becomes null, so no subtitle appears rather than an empty one.
            NativeTitle("Performance globale", year.takeIf { it.isNotBlank() })
            NativeMetrics(performance, wide = true)
        }
        if (schools.isNotEmpty()) {
            NativeTitle("Établissements", "Voir tout", onAllSchools)
            schools.forEach { NativeSchoolRow(it) }
        }
        if (chart.isNotEmpty()) {
            NativeTitle(chartTitle)
            NativeBarChart(chart)
        }
        if (alerts.isNotEmpty()) {
            NativeTitle("Alertes")
            alerts.forEach { NativeNotice(it, isError = false) }
        }
    }
}
