/*
 * Adds the contact and head-of-school inputs of a structure form to the caller's column; as a
 * ColumnScope extension it can only be called inside a Column. Each change copies form.value with
 * one property replaced. Every field except the phone field receives the shared errors map,
 * showErrors flag and message state along with its own key.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.native_.NativePhoneField

@Composable
fun ColumnScope.ContactFields(
    form: MutableState<StructureForm>,
    errors: Map<String, String>,
    showErrors: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    StructureEditScreenField(
        "Adresse", "adresse", form.value.adresse, errors, showErrors, message,
    ) { form.value = form.value.copy(adresse = it) }
    // The phone field gets no error key or validation state; its handler clears message itself,
    // along with storing the new number.
    NativePhoneField(
        value = form.value.telephone,
        onChange = { form.value = form.value.copy(telephone = it); message.value = null },
        label = "Téléphone (WhatsApp)",
    )
    // The email keyboard only changes the input type offered; the text is stored exactly as typed,
    // without trimming.
    StructureEditScreenField(
        "E-mail", "email", form.value.email, errors, showErrors, message,
        keyboardType = KeyboardType.Email,
    ) { form.value = form.value.copy(email = it) }
    StructureEditScreenField(
        "Chef d'établissement", "chefNom", form.value.chefNom, errors, showErrors, message,
    ) { form.value = form.value.copy(chefNom = it) }
    StructureEditScreenField(
        "Titre du chef d'établissement", "chefTitre", form.value.chefTitre, errors, showErrors, message,
    ) { form.value = form.value.copy(chefTitre = it) }
}
