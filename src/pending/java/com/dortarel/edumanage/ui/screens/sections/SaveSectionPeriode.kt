/*
 * Builds an updated copy of the given period row from the five edit-form states and sends it to
 * the server through periodeModifier for the given type. It then passes the call's result to
 * applySectionPeriodesResult, along with the data, error and message states.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.SecPeriodeRow
import com.dortarel.edumanage.data.network.SecPeriodesResponse
import com.dortarel.edumanage.data.network.SectionsApi

/**
 * Enregistre la période avec les valeurs saisies puis applique la réponse
 * du serveur aux états de l'écran.
 */
suspend fun saveSectionPeriode(api: SectionsApi, type: String, p: SecPeriodeRow, libelle: MutableState<String>, code: MutableState<String>, debut: MutableState<String>, fin: MutableState<String>, annee: MutableState<String>, data: MutableState<SecPeriodesResponse?>, error: MutableState<String?>, message: MutableState<String?>) {
    // Fields not named in copy keep the values of p, so only these five edited fields differ from
    // the original row.
    val row = p.copy(libelle = sectionPeriodesLibelle(libelle), code = sectionPeriodesCode(code), debut = sectionPeriodesDebut(debut), fin = sectionPeriodesFin(fin), annee = sectionPeriodesAnnee(annee))
    // The server call finishes within this suspend function before the result is applied, so the
    // screen states change only after the answer arrives.
    applySectionPeriodesResult(data, error, message, api.periodeModifier(type, row))
}
