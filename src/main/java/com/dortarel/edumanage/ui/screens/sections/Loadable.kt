package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/// État (data / loading / error / tick) chargé par un écran enfant.
/// Quand `tick` change, l'écran se recharge.
class Loadable<T> {

    var data by mutableStateOf<T?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var tick by mutableStateOf(0)

    /**
     * Only bumps the counter, so anything keyed on tick reruns its load; data and error keep their
     * values until then.
     */
    fun reload() {
        tick += 1
    }
}
