/*
 * Renders the address and contact inputs of the structure editor as five Field rows placed
 * straight into the caller's column, each edit writing back to the shared form state.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

import com.dortarel.edumanage.data.complexe.StructureForm

/**
 * As a ColumnScope extension it must be called inside a Column-like scope, and it adds no section
 * container of its own.
 */
@Composable
internal fun ColumnScope.StructureEditAddressSection(
    form: MutableState<StructureForm>,
    errors: Map<String, String>,
    showErrors: MutableState<Boolean>,
    message: MutableState<String?>
) {
        // Each edit replaces form.value with a copy that changes one property, so observers of the
        // state see a new StructureForm.
        Field(errors, showErrors, message, "Adresse", "adresse", form.value.adresse) { form.value = form.value.copy(adresse = it) }
        // Phone and email rows differ only by keyboard type, and their text is stored exactly as
        // typed.
        Field(errors, showErrors, message, "Téléphone", "telephone", form.value.telephone, keyboardType = KeyboardType.Phone) { form.value = form.value.copy(telephone = it) }
        Field(errors, showErrors, message, "E-mail", "email", form.value.email, keyboardType = KeyboardType.Email) { form.value = form.value.copy(email = it) }
        Field(errors, showErrors, message, "Chef d'établissement", "chefNom", form.value.chefNom) { form.value = form.value.copy(chefNom = it) }
        Field(errors, showErrors, message, "Titre du chef d'établissement", "chefTitre", form.value.chefTitre) { form.value = form.value.copy(chefTitre = it) }
}
