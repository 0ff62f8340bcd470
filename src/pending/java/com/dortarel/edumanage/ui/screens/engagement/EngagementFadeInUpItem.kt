/*
 * Wraps the engagement signature card in the FadeInUp animation so it can sit as one item of a
 * lazy list, handing every argument to EngagementSignatureCard unchanged.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EngagementSignatureDto
import com.dortarel.edumanage.data.network.EngagementStatusResponse
import com.dortarel.edumanage.ui.components.FadeInUp

@Composable
internal fun LazyItemScope.EngagementFadeInUpItem(
    isStudentOrParent: Boolean,
    alreadySigned: Boolean,
    eng: EngagementSignatureDto,
    status: MutableState<EngagementStatusResponse?>
) {
    FadeInUp(0) {
        // The status holder goes to the card as the MutableState itself, not its current value.
        EngagementSignatureCard(isStudentOrParent, alreadySigned, eng, status)
    }
}
