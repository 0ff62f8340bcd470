/*
 * Stand-in for Vico's multiplatform column layer (no registry serves that artifact), built by the
 * Android artifact com.patrykandpatrick.vico:compose.
 */
package com.patrykandpatrick.vico.multiplatform.cartesian.layer

import androidx.compose.runtime.Composable

@Composable
fun rememberColumnCartesianLayer() = com.patrykandpatrick.vico.compose.cartesian.layer.rememberColumnCartesianLayer()
