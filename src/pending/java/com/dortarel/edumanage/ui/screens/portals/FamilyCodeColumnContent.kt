/*
 * Lays out a family-code form inside a column: the user picks how many people (1 to 8) the code
 * covers, then asks the API to generate it. All state lives in caller-owned MutableState holders,
 * so the caller sees every change. On success a reload counter is bumped; on failure an error
 * message is set; a generating flag drives the button's loading spinner.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only reads and writes the passed-in state; the counter, flags and error are never created here.
 */
@Composable
private fun ColumnScope.FamilyCodeColumnContent(
    scope: CoroutineScope,
    api: EduApiClient,
    people: MutableState<Int>,
    generating: MutableState<Boolean>,
    reload: MutableState<Int>,
    error: MutableState<String?>,
) {
    Text("Nombre de personnes", color = NativePalette.text, fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The number of people is kept between 1 and 8.
        IconButton(onClick = { if (people.value > 1) people.value -= 1 }) { Text("−", color = NativePalette.text, fontSize = 22.sp) }
        Text(people.value.toString(), color = NativePalette.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        IconButton(onClick = { if (people.value < 8) people.value += 1 }) { Text("+", color = NativePalette.text, fontSize = 22.sp) }
        // The label follows the count: 1 shows the singular text, 3 shows the plural one, and
        // weight(1f) gives it the row's leftover width.
        Text(
            if (people.value == 1) "une seule personne" else "personnes (un compte chacune)",
            modifier = Modifier.weight(1f),
            color = NativePalette.muted,
            fontSize = 12.sp,
        )
    }
    Text("Valable jusqu'à la fin de l'année scolaire.", color = NativePalette.muted, fontSize = 12.sp)
    NativeButton(
        "Générer le code",
        onClick = {
            generating.value = true
            scope.launch {
                api.portalGenerateFamilleCode(people.value)
                    .onSuccess {
                        // Incremented rather than set, so each success changes the value (2 to 3,
                        // then 4), and observers react even to repeated generations.
                        reload.value += 1
                    }
                    .onFailure { error.value = it.userFacingMessage() }
                // Runs after whichever callback fired, so the spinner stops on both success and
                // failure.
                generating.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        loading = generating.value,
        leadingIcon = Icons.Rounded.Add,
    )
}
