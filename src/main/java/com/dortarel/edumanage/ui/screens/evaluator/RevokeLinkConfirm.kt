/*
 * Does not revoke anything itself: it stores the link paired with "link_revoke" in the shared
 * confirm state and overwrites any pending pair.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EvaLink

internal class RevokeLinkConfirm(private val link: EvaLink, private val confirm: MutableState<Pair<EvaLink, String>?>) : () -> Unit {
    override fun invoke() { confirm.value = link to "link_revoke" }
}
