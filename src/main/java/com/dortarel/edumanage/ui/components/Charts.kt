/*
 * Turns a school's KPI record into chart data and draws it: the four headcounts become labelled
 * slices, zero or negative ones are dropped, and the rest feed a Vico column chart and a matching
 * legend inside one card. Payments per currency are shown in a second card that doesn't depend on
 * the slices. EduKpiCharts is the entry point: it builds the slice list once per KPI value and
 * hands the same list to the chart and the legend, so bars and legend rows stay in the same order.
 */
package com.dortarel.edumanage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.repository.Kpis
import com.dortarel.edumanage.ui.theme.EduColors
import com.patrykandpatrick.vico.multiplatform.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.multiplatform.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.multiplatform.cartesian.axis.HorizontalAxis
import com.patrykandpatrick.vico.multiplatform.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.multiplatform.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.multiplatform.cartesian.data.CartesianValueFormatter
import com.patrykandpatrick.vico.multiplatform.cartesian.data.columnSeries
import com.patrykandpatrick.vico.multiplatform.cartesian.layer.rememberColumnCartesianLayer
import kotlin.math.round

/* --------- Composants graphiques génériques (réutilisables) ---------
   On sépare la PRÉSENTATION des DONNÉES : ces composants reçoivent une
   liste de [ChartSlice], qu'on peut alimenter depuis les KPI de l'école. */

/** Graphique en barres (Vico) : une colonne par part avec son libellé. */
@Composable
private fun EduVicoBarChart(slices: List<ChartSlice>, modifier: Modifier = Modifier) {
    // The producer is kept across recompositions; new data is pushed into it by the effect below
    // instead of rebuilding the chart.
    val producer = remember { CartesianChartModelProducer() }
    // The effect restarts whenever the slice list changes by equality; on an empty list no
    // transaction runs, so the producer keeps whatever data it last held.
    LaunchedEffect(slices) {
        if (slices.isEmpty()) return@LaunchedEffect
        producer.runTransaction {
            // X positions are the list indices, so with three slices the bars sit at 0, 1 and 2,
            // and the axis formatter below maps each position back to its slice.
            columnSeries { series(slices.indices.toList(), slices.map { it.value.toFloat() }) }
        }
    }
    // Labels follow the current list: value.toInt() truncates to an index, an index outside the
    // list gives an empty label, and labels are cut to 8 characters, so "Enseignants" shows as
    // "Enseigna".
    val axisFormatter = remember(slices) {
        CartesianValueFormatter { _, value, _ -> slices.getOrNull(value.toInt())?.label?.take(8).orEmpty() }
    }
    CartesianChartHost(
        rememberCartesianChart(
            rememberColumnCartesianLayer(),
            startAxis = VerticalAxis.rememberStart(),
            bottomAxis = HorizontalAxis.rememberBottom(valueFormatter = axisFormatter),
        ),
        producer,
        modifier.fillMaxWidth().height(190.dp).padding(top = 8.dp),
    )
}

/** Légende du graphique : étiquette + valeur chiffrée. */
@Composable
fun EduChartLegend(slices: List<ChartSlice>, modifier: Modifier = Modifier) {
    // Rows come in list order, the same order as the bars.
    Column(modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        slices.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(s.color))
                Text(s.label, color = EduColors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // toLong() truncates toward zero, so a value of 12.9 shows "12".
                Text(s.value.toLong().toString(), color = EduColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/* ---------- Composition : graphiques d'une école à partir de ses KPI ---------
   Adaptateur dédié (couche UI) : il sait interpréter les KPI. La présentation
   ci-dessus, elle, ne connaît que des ChartSlice. */

@Composable
fun EduKpiCharts(k: Kpis, modifier: Modifier = Modifier) {
    // Rebuilt only when k changes by equality; the filter drops counts of zero or less, so with
    // incidents at 0 only three slices remain.
    val slices = remember(k) {
        listOf(
            ChartSlice("Élèves", k.eleves.toDouble(), EduColors.primary),
            ChartSlice("Enseignants", k.enseignants.toDouble(), EduColors.teal),
            ChartSlice("Classes", k.classes.toDouble(), EduColors.purple),
            ChartSlice("Incidents", k.incidents.toDouble(), EduColors.rose),
        ).filter { it.value > 0 }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The whole headcount card is hidden when all four counts are zero or less, so the chart
        // never receives an empty list from here.
        if (slices.isNotEmpty()) {
            EduCard(contentPadding = PaddingValues(16.dp)) {
                Text("Effectifs de l'établissement", color = EduColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                EduVicoBarChart(slices)
                EduChartLegend(slices)
            }
        }
        // Shown only when at least one currency has an entry, whatever the headcounts are.
        if (k.paiementsParDevise.isNotEmpty()) {
            EduCard(contentPadding = PaddingValues(16.dp), accent = EduColors.green) {
                Text("Encaissements enregistrés", color = EduColors.textSecondary, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Each entry gives a currency code and its amount, laid out as one column per
                    // currency in iteration order.
                    k.paiementsParDevise.forEach { (code, montant) ->
                        Column {
                            // The amount is rounded to two decimals: 12.349 shows
                            // "12.35" and 5.0 shows "5".
                            Text(formatAmount(montant), color = EduColors.green, fontSize = 20.sp, fontWeight = FontWeight.Black)
                            Text(code, color = EduColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

/** Montant lisible sans décimales superflues ("0.00" -> "0"). */
private fun formatAmount(v: Double): String = ((round(v * 100).toLong()) / 100.0).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
