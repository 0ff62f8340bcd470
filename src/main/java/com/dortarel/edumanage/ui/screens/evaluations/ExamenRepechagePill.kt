/*
 * Shows a status chip for an EvalRepechageEleve: "Convoqué" wins over "Suggéré" when both apply,
 * and nothing is drawn when neither does.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.EvalRepechageEleve
import com.dortarel.edumanage.ui.native_.NativeChip
import com.dortarel.edumanage.ui.native_.NativePalette

@Composable
internal fun pill(eleve: EvalRepechageEleve) {
    when {
        eleve.nbConvoques > 0 -> NativeChip("Convoqué", NativePalette.purple)
        eleve.suggere -> NativeChip("Suggéré", NativePalette.orange)
    }
}
