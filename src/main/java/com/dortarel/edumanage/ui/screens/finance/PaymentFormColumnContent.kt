/*
 * Shows the header of the payment form for the chosen student: an icon, the student's name, a line
 * with the matricule and class, and a button that clears the form. The name and class come from
 * the loaded payment context when it holds a non-blank value. Otherwise they fall back to the
 * Student record. The caller owns the five MutableState holders, and the button only writes to
 * them, so composables that read those states recompose and can go back to student selection.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.FinFrais
import com.dortarel.edumanage.data.network.FinPaymentContext
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.native_.NativeIcon
import com.dortarel.edumanage.ui.native_.NativePalette

internal class PaymentFormColumnContent(
    private val selected: Student,
    private val ctxState: MutableState<FinPaymentContext?>,
    private val studentState: MutableState<Student?>,
    private val montantState: MutableState<String>,
    private val fraisState: MutableState<FinFrais?>,
    private val saveErrorState: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        NativeIcon(Icons.Rounded.Person, NativePalette.blue)
        // weight(1f) gives the text column all the row width left after the icon, so long names
        // wrap instead of pushing other content out.
        Column(Modifier.weight(1f)) {
            // The context name wins only if it is present and non-blank, so a null context or an
            // eleve.nom of "  " both show selected.fullName.
            Text(
                ctxState.value?.eleve?.nom?.takeIf { it.isNotBlank() } ?: selected.fullName,
                color = NativePalette.text,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
            )
            // The matricule always comes from selected, but the class follows the same rule as the
            // name: a non-blank context classe, otherwise selected.salle.
            Text(
                "${selected.matricule} · ${ctxState.value?.eleve?.classe?.takeIf { it.isNotBlank() } ?: selected.salle}",
                color = NativePalette.muted,
                fontSize = 12.sp,
            )
        }
    }
    // The amount resets to "" rather than null because its state is non-nullable, and clearing
    // saveErrorState stops an old error from showing for the next student.
    TextButton(onClick = {
        studentState.value = null
        ctxState.value = null
        montantState.value = ""
        fraisState.value = null
        saveErrorState.value = null
    }) { Text("Changer d’élève") }
    }
}
