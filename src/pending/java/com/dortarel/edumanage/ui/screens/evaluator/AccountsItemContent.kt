/*
 * Draws each row of an indexed lazy accounts list as an admin card whose click writes that row's
 * account into the shared selected state.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.network.EvaAccount

/**
 * Item body of the indexed accounts list in the accounts page: one admin card per account,
 * selecting the account when clicked.
 */
class AccountsItemContent(
    private val items: List<EvaAccount>,
    private val selected: MutableState<EvaAccount?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size, else this throws.
        val account = items[index]
        // Keyed on account, so the same click lambda survives recomposition until the row's
        // account changes.
        val onClick = remember(account) { { selected.value = account } }
        AdminCard(index, onClick = onClick) { AdminCardBody(account) }
    }
}
