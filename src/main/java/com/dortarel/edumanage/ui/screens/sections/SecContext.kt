/*
 * Holds Compose state shared by screens: an optional overview and its error message, plus annee,
 * salle and trimestre filters that start as empty, empty and 1.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dortarel.edumanage.data.network.SecOverview

/// Contexte partagé (état Compose).
class SecContext {

    var overview by mutableStateOf<SecOverview?>(null)
    var error by mutableStateOf<String?>(null)

    /// Filtres par défaut (année, salle, trimestre).
    var annee by mutableStateOf("")
    var salle by mutableStateOf("")
    var trimestre by mutableStateOf(1)
}
