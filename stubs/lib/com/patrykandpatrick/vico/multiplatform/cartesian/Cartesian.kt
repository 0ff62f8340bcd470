/*
 * Stand-in for Vico's multiplatform artifact (com.patrykandpatrick.vico.multiplatform, served by no
 * registry): the chart host and chart that ui/components/Charts.kt calls, handed on to the Android
 * artifact com.patrykandpatrick.vico:compose.
 */
package com.patrykandpatrick.vico.multiplatform.cartesian

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.patrykandpatrick.vico.core.cartesian.CartesianChart
import com.patrykandpatrick.vico.core.cartesian.axis.Axis
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.layer.CartesianLayer

@Composable
fun CartesianChartHost(chart: CartesianChart, modelProducer: CartesianChartModelProducer, modifier: Modifier = Modifier) =
    com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost(chart, modelProducer, modifier)

@Composable
fun rememberCartesianChart(
    vararg layers: CartesianLayer<*>,
    startAxis: Axis<Axis.Position.Vertical.Start>? = null,
    bottomAxis: Axis<Axis.Position.Horizontal.Bottom>? = null,
): CartesianChart = com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart(
    *layers, startAxis = startAxis, bottomAxis = bottomAxis,
)
