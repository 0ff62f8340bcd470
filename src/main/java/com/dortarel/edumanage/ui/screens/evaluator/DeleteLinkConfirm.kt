/*
 * Does not delete anything itself: it puts the link paired with "link_delete" into the shared
 * confirm state and replaces any earlier pending pair.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EvaLink

internal class DeleteLinkConfirm(private val link: EvaLink, private val confirm: MutableState<Pair<EvaLink, String>?>) : () -> Unit {
    override fun invoke() { confirm.value = link to "link_delete" }
}
