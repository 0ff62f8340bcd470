/*
 * One process-wide state flow holds the latest block: blocked replaces the value, restored sets it
 * to null, and collectors receive only the current state.
 */
package com.dortarel.edumanage.data.license

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Espone l'ultimo [AccessBlock] segnalato; null quando l'accesso
 * e' stato ripristinato.
 */
object AccessEvents {
    private val _block = MutableStateFlow<AccessBlock?>(null)
    val block: StateFlow<AccessBlock?> = _block.asStateFlow()

    fun blocked(block: AccessBlock) { _block.value = block }
    fun restored() { _block.value = null }
}
