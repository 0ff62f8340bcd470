/*
 * Evaluation pages of the school site that have a native screen (EVALUATION_PAGES), and the dialog
 * that asks whether to open such a page in the app or on the web, optionally remembering the choice.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Titre de l'écran natif d'une page d'évaluation, ou null. Fragment, requête, espaces, barres
 * initiales et casse sont ignorés ; une clé sans dossier vaut aussi dans un dossier
 * (« …/interfacegestionperiode.php »).
 */
fun evaluationNativeFor(url: String?): String? {
    val key = url?.substringBefore('#')?.substringBefore('?')?.trim()?.trimStart('/')?.lowercase() ?: return null
    return EVALUATION_PAGES.entries.firstOrNull { key == it.key || key.endsWith("/" + it.key) }?.value
}

/** Application ou version web ? [onNative] et [onWeb] reçoivent « mémoriser le choix ». */
@Composable
fun EvaluationsChoiceDialog(
    onNative: (Boolean) -> Unit,
    onWeb: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    var keep by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Évaluations") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ouvrir cette page dans l'application, plus rapide et utilisable hors connexion, ou sur le site de l'établissement ?")
                Row(Modifier.clickable { keep = !keep }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(keep, { keep = it })
                    Text("Mémoriser mon choix")
                }
            }
        },
        confirmButton = { TextButton({ onNative(keep) }) { Text("Application") } },
        dismissButton = { TextButton({ onWeb(keep) }) { Text("Version web") } },
    )
}

fun formatEvalGrade(v: Double): String {
    // Truncates to two decimals instead of rounding, and drops a zero fraction: 12.349 gives
    // "12.34", 15.0 gives "15".
    val rounded = BigDecimal(v.toString()).setScale(2, RoundingMode.DOWN).toDouble()
    return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
}
