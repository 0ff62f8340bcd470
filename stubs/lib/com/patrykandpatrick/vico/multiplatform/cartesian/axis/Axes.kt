/*
 * Stand-in for Vico's multiplatform axes (no registry serves that artifact): the two axes
 * ui/components/Charts.kt asks for, built by the Android artifact com.patrykandpatrick.vico:compose.
 */
package com.patrykandpatrick.vico.multiplatform.cartesian.axis

import androidx.compose.runtime.Composable
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberBottom
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberStart
import com.patrykandpatrick.vico.core.cartesian.data.CartesianValueFormatter

object VerticalAxis {
    @Composable
    fun rememberStart() = com.patrykandpatrick.vico.core.cartesian.axis.VerticalAxis.rememberStart()
}

object HorizontalAxis {
    @Composable
    fun rememberBottom(valueFormatter: CartesianValueFormatter) =
        com.patrykandpatrick.vico.core.cartesian.axis.HorizontalAxis.rememberBottom(valueFormatter = valueFormatter)
}
