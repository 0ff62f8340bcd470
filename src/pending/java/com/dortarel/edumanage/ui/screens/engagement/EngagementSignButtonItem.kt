/*
 * Renders the engagement sign button. Pressing it only opens the sign dialog by setting
 * showSignDialog, while the caller-owned signing flag drives the loading spinner.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.ui.components.EduPrimaryButton

@Composable
internal fun LazyItemScope.EngagementSignButtonItem(
    alreadySigned: Boolean,
    showSignDialog: MutableState<Boolean>,
    signing: MutableState<Boolean>
) {
    // The label depends on alreadySigned alone, so it still reads as unsigned while signing is
    // true.
    val s = if (alreadySigned) "Déjà signé" else "Signer l'engagement"
    EduPrimaryButton(
        s,
        { showSignDialog.value = true },
        enabled = !alreadySigned && !signing.value,
        loading = signing.value
    )
}
