package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemUserDto
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.StaggeredColumn
import com.dortarel.edumanage.ui.theme.EduColors
import org.koin.compose.getKoin

@Composable
fun SystemUsersScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Kept in remember so the client is fetched from Koin once, not on every recomposition.
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    val users = remember { mutableStateOf<List<SystemUserDto>>(emptyList()) }
    val q = remember { mutableStateOf("") }
    // "all" is the first key in roleChips, so the list starts unfiltered.
    val roleFilter = remember { mutableStateOf("all") }
    val counter = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    // The form fields live here rather than inside the form, so their values survive closing and
    // reopening it.
    val fUser = remember { mutableStateOf("") }
    val fName = remember { mutableStateOf("") }
    val fRole = remember { mutableStateOf("teacher") }
    val fPass = remember { mutableStateOf("") }
    val formError = remember { mutableStateOf<String?>(null) }
    // Only ever read through reloadKey, so changing it forces a new load even when the search and
    // filter stay the same.
    val tick = remember { mutableStateOf(0) }

    SystemScreenLoader(
        title = "Utilisateurs",
        subtitle = counter.value,
        onBack = onBack,
        reloadKey = "${q.value}|${roleFilter.value}|${tick.value}",
        icon = Icons.Outlined.People,
        isEmpty = { users.value.isEmpty() },
        load = {
            api.systemUsers(search = q.value, role = roleFilter.value).onSuccess {
                users.value = it.users
                // Set only on success, so a failed load keeps the previous list and count. For
                // example, 3 active out of 5 users gives "3/5 actif(s)".
                counter.value = "${users.value.count { u -> u.active }}/${users.value.size} actif(s)"
            }
        },
    ) {
        val actifs = users.value.count { it.active }
        Column(Modifier.fillMaxWidth()) {
            EduGradientHero(
                title = "Gestion des comptes",
                value = "${users.value.size}",
                label = "Utilisateurs chargés",
                icon = Icons.Outlined.People,
                colors = listOf(
                    EduColors.navyDeep,
                    EduColors.indigo,
                    EduColors.primary,
                ),
                metrics = listOf(
                    "Actifs" to "$actifs",
                    "Inactifs" to "${(users.value.size - actifs).coerceAtLeast(0)}",
                ),
            )
            // The same error slot is passed to both the create form and each user row.
            formError.value?.let { msg ->
                EduCard(Modifier.padding(bottom = 8.dp), padding = PaddingValues(10.dp)) { SystemUsersFeedback(msg) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EduChip(
                    text = if (creating.value) "Fermer formulaire" else "Nouvel utilisateur",
                    selected = creating.value,
                    onClick = { creating.value = !creating.value },
                    color = EduColors.primary,
                )
            }
            LazyRow(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The keys are sent unchanged as the role parameter of systemUsers.
                val roleChips = listOf(
                    "all" to "Tous",
                    "student" to "Élèves",
                    "teacher" to "Enseignants",
                    "parent" to "Parents",
                    "admin" to "Admins",
                )
                items(roleChips.size) { i ->
                    SystemUsersRoleChip(roleChips, roleFilter, i)
                }
            }
            if (creating.value) {
                EduCard(Modifier.padding(vertical = 8.dp), padding = PaddingValues(12.dp)) {
                    SystemUsersCreateForm(
                        scope, api, fUser, fName, fRole, fPass, formError, creating, tick,
                    )
                }
            }
            // Every keystroke changes q and therefore the reload key.
            EduSearchField(
                value = q.value,
                onValueChange = { q.value = it },
                placeholder = "Rechercher un utilisateur…",
            )
            StaggeredColumn(users.value, staggerDelayMs = 30, maxAnimated = 10) { u ->
                SystemUserItem(u, scope, api, formError, tick)
            }
        }
    }
}
