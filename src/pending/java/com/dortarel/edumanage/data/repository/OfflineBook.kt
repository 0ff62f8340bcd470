package com.dortarel.edumanage.data.repository

import kotlin.math.roundToLong

/** Arrondi à 2 décimales (centimes). */
internal fun r2(v: Double): Double = (v * 100).roundToLong() / 100.0
