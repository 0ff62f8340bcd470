/*
 * Shows the banner at the top of the engagement list, faded in with no delay. Students and parents
 * see their own signing state, with a mark for each signer. Every other role sees school-wide
 * totals taken from the status statistics. Status arrives as a shared MutableState, so the banner
 * recomposes whenever a reload replaces its value.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EngagementSignatureDto
import com.dortarel.edumanage.data.network.EngagementStatusResponse
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun LazyItemScope.EngagementHeroItem(
    isStudentOrParent: Boolean,
    alreadySigned: Boolean,
    eng: EngagementSignatureDto?,
    status: MutableState<EngagementStatusResponse?>,
) {
    FadeInUp(delayMs = 0) {
        // The personal view is chosen by the caller's flag; it does not depend on whether eng is
        // present.
        if (isStudentOrParent) {
            // When status has not loaded yet, the subtitle ends with an empty year. A signer gets
            // "✓" only if its flag is exactly true; a null eng or a null flag shows "—".
            EduGradientHero(
                title = "Mon engagement",
                value = if (alreadySigned) "Signé" else "À signer",
                subtitle =
                    "Règlement d'ordre intérieur · ${status.value?.annee.orEmpty()}",
                icon = Icons.Filled.Gavel,
                colors =
                    if (alreadySigned) {
                        // A signed engagement ends the gradient in green; an unsigned one ends it
                        // in amber.
                        listOf(
                            EduColors.navyDeep,
                            EduColors.primary,
                            EduColors.green,
                        )
                    } else {
                        listOf(
                            EduColors.navyDeep,
                            EduColors.navy,
                            EduColors.amber,
                        )
                    },
                kpis =
                    listOf(
                        "Élève" to (if (eng?.signatureEleve == true) "✓" else "—"),
                        "Parent" to (if (eng?.signatureParent == true) "✓" else "—"),
                    ),
            )
        } else {
            // The value is complets over total, so 12 complete out of 30 shows "12/30". A missing
            // status or missing statistics falls back to 0 on each side, which shows "0/0" before
            // the first load.
            EduGradientHero(
                title = "Engagements signés",
                value =
                    "${status.value?.statistiques?.complets ?: 0}/${status.value?.statistiques?.total ?: 0}",
                subtitle =
                    "Élèves + parents · ${status.value?.annee.orEmpty()}",
                icon = Icons.Filled.Gavel,
                colors =
                    listOf(
                        EduColors.navyDeep,
                        EduColors.indigo,
                        EduColors.purple,
                    ),
                kpis =
                    listOf(
                        "Élèves" to (status.value?.statistiques?.signaturesEleves ?: 0).toString(),
                        "Parents" to (status.value?.statistiques?.signaturesParents ?: 0).toString(),
                    ),
            )
        }
    }
}
