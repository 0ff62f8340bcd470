/*
 * Renders the accounts tab, which filters the account list, shows it, and hands account actions to
 * a runner. The caller owns all the screen state (query, filter, selected account, create flag) as
 * MutableState values, and the tab only reads and writes them. On each recomposition the list is
 * filtered first. Then the search field and filter pills are drawn, then either an empty state or
 * the list. Last come the create dialog and the account sheet, each shown while its state is set.
 * Successful results from the runner go to withSecret.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EvaAccount
import com.dortarel.edumanage.data.network.EvaAccounts
import com.dortarel.edumanage.data.network.EvaActionResult
import com.dortarel.edumanage.ui.components.EmptyState

/**
 * Onglet « Comptes » : recherche, filtre (tous / superviseurs / évaluateurs /
 * non autorisés / révoqués), liste des comptes, dialogue de création et
 * feuille de gestion d'un compte.
 */
@Composable
internal fun AccountsTab(
    data: EvaAccounts,
    runner: Runner,
    withSecret: (EvaActionResult) -> Unit,
    query: MutableState<String>,
    filter: MutableState<String>,
    selected: MutableState<EvaAccount?>,
    creating: MutableState<Boolean>,
) {
    // Matching ignores case and checks name, username and team name, so the query "ali" matches
    // the username "Alice". A blank query matches every account. An unknown key such as "all"
    // keeps every account. The "pending" filter also requires the account to be active, so an
    // unapproved revoked account appears only under "inactive".
    val filtered = data.accounts.filter { account ->
        (query.value.isBlank() ||
            account.name.contains(query.value, true) ||
            account.username.contains(query.value, true) ||
            account.teamName.contains(query.value, true)) &&
            when (filter.value) {
                "supervisor" -> account.supervisor
                "evaluator" -> !account.supervisor
                "pending" -> account.approved != 1 && account.active
                "inactive" -> !account.active
                else -> true
            }
    }

    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = query.value, onValueChange = { query.value = it }, modifier = Modifier.fillMaxWidth(),
            leadingIcon = { Icon(Icons.Rounded.Search, null) }, placeholder = { Text("Rechercher un compte") },
            singleLine = true, shape = RoundedCornerShape(14.dp),
        )
        // The row scrolls sideways so the five pills never wrap. Only the "all" label shows a
        // count, and it is the total count, not the filtered count.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("all" to "Tous (${data.accounts.size})", "supervisor" to "Superviseurs",
                "evaluator" to "Évaluateurs", "pending" to "Non autorisés", "inactive" to "Révoqués")
                .forEach { (key, label) ->
                    Pill(label = label, selected = filter.value == key) { filter.value = key }
                }
        }
    }

    // The two messages tell apart having no accounts at all from having every account hidden by
    // the query or filter.
    if (filtered.isEmpty()) {
        EmptyState(
            Icons.Rounded.ManageAccounts,
            if (data.accounts.isEmpty()) "Aucun compte" else "Aucun résultat",
            if (data.accounts.isEmpty()) "Créez d’abord une commission, puis ses évaluateurs et son superviseur."
            else "Modifiez la recherche ou le filtre.",
        )
    } else {
        LazyColumn(
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by account id, which keeps them stable while filtering changes. Ids
            // must be unique, because Compose rejects duplicate keys in a lazy list.
            itemsIndexed(filtered, key = { _, account -> account.id }) { _, account ->
                AccountCard(account) { selected.value = account }
            }
        }
    }

    // The dialog closes only in onOk, so it stays open after a failed create. A successful result
    // is then passed on to withSecret.
    if (creating.value) {
        CreateAccountDialog(
            teams = data.teams, busy = runner.busy,
            onDismiss = { creating.value = false },
            onCreate = { params -> runner.run("create_account", params, onOk = { creating.value = false; withSecret(it) }) },
        )
    }

    // The selection is cleared before the action runs, so the sheet closes whatever the outcome.
    selected.value?.let { account ->
        AccountSheet(account, data.teams, onDismiss = { selected.value = null }) { action, params ->
            selected.value = null
            // The account id is added last, so it replaces any "account" entry that the sheet put
            // in params.
            runner.run(action, params + ("account" to account.id), onOk = withSecret)
        }
    }
}
