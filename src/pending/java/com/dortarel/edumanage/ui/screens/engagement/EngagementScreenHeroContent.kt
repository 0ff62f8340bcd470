/*
 * Builds the gradient summary hero in one of two forms. Students and parents see their own state:
 * "Signé" with a green gradient or "À signer" with an amber one, plus a tick or dash for each of
 * the student and parent signatures. Other users see overall counts from the status statistics:
 * complete over total, then the student and parent signature counts. In both forms the subtitle
 * ends with the status's annee, or with nothing when no status is loaded.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EngagementSignatureDto
import com.dortarel.edumanage.data.network.EngagementStatusResponse
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.theme.EduColors

private class EngagementScreenHeroContent(
    val isStudentOrParent: Boolean,
    val alreadySigned: Boolean,
    val eng: EngagementSignatureDto?,
    val status: MutableState<EngagementStatusResponse?>,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        if (isStudentOrParent) {
            // The headline uses the caller's alreadySigned flag, while the tick and dash details
            // are read separately from eng.
            val ok = alreadySigned
            EduGradientHero(
                title = "Mon engagement",
                value = if (ok) "Signé" else "À signer",
                icon = Icons.Filled.Gavel,
                iconGradient =
                    if (ok) {
                        listOf(EduColors.navyDeep, EduColors.primary, EduColors.green)
                    } else {
                        listOf(
                            EduColors.navyDeep,
                            EduColors.navy,
                            EduColors.amber,
                        )
                    },
                subtitle =
                    "Règlement d'ordre intérieur · ${status.value?.annee ?: ""}",
                details =
                    listOf(
                        "Élève" to (if (eng?.signatureEleve == true) "✓" else "—"),
                        "Parent" to (if (eng?.signatureParent == true) "✓" else "—"),
                    ),
            )
        } else {
            val s = status.value
            val st = s?.statistiques
            EduGradientHero(
                title = "Engagements signés",
                value = "${st?.complets ?: 0}/${st?.total ?: 0}",
                icon = Icons.Filled.Gavel,
                iconGradient =
                    listOf(
                        EduColors.navyDeep,
                        EduColors.indigo,
                        EduColors.purple,
                    ),
                subtitle =
                    "Élèves + parents · ${s?.annee ?: ""}",
                details =
                    listOf(
                        "Élèves" to (st?.signaturesEleves ?: 0).toString(),
                        "Parents" to (st?.signaturesParents ?: 0).toString(),
                    ),
            )
        }
    }
}
