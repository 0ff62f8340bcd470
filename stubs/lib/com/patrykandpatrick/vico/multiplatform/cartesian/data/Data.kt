/*
 * Stand-in for Vico's multiplatform chart data (no registry serves that artifact): the names
 * ui/components/Charts.kt uses, pointing at the Android Vico core classes.
 */
package com.patrykandpatrick.vico.multiplatform.cartesian.data

import com.patrykandpatrick.vico.core.cartesian.data.ColumnCartesianLayerModel
import com.patrykandpatrick.vico.core.cartesian.data.columnSeries as coreColumnSeries

typealias CartesianChartModelProducer = com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer

typealias CartesianValueFormatter = com.patrykandpatrick.vico.core.cartesian.data.CartesianValueFormatter

fun com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer.Transaction.columnSeries(block: ColumnCartesianLayerModel.BuilderScope.() -> Unit) =
    coreColumnSeries(block)
