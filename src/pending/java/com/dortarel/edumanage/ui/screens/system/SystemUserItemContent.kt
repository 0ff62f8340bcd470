package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemUserDto
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.CoroutineScope

/**
 * Composable body for one system user row. The shared scope, API client and states are passed
 * through to the row's action buttons.
 */
internal class SystemUserItemContent(
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val feedback: MutableState<String>,
    private val refreshTick: MutableState<Int>
) : Function3<SystemUserDto, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(u: SystemUserDto, composer: Composer, changed: Int) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A blank display name falls back to the username, so the title is never
                        // empty unless both are blank.
                        val displayName = u.displayName.takeIf { it.isNotBlank() } ?: u.username
                        val matriculeTag = u.matricule.takeIf { it.isNotBlank() }?.let { "Matricule $it" }
                        val lastLoginTag = u.lastLogin.takeIf { it.isNotBlank() }?.let { "Dernière connexion $it" }
                        // Blank parts are dropped before joining, including an empty role label.
                        // This avoids doubled separators: with no matricule or last login the line
                        // reads "@user · role".
                        val subtitle = listOf(
                            "@${u.username}",
                            roleLabel(u.role),
                            matriculeTag.orEmpty(),
                            lastLoginTag.orEmpty()
                        ).filter { it.isNotBlank() }.joinToString(" · ")

                        // Initials come from the raw display name, not the username fallback
                        EduListRow(
                            title = displayName,
                            meta = subtitle,
                            initials = u.displayName.take(2),
                            photoUrl = u.photoUrl.takeIf { it.isNotBlank() },
                            accent = roleAccent(u.role),
                            trailing = { SystemUserTrailing(u) }
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            val extraInfo = listOf(
                                u.email.takeIf { it.isNotBlank() }?.let { "Email: $it" }.orEmpty(),
                                u.phone.takeIf { it.isNotBlank() }?.let { "Tél: $it" }.orEmpty(),
                                u.createdAt.takeIf { it.isNotBlank() }?.let { "Créé: $it" }.orEmpty()
                            ).filter { it.isNotBlank() }
                            // If email, phone and creation date are all blank, a placeholder is
                            // shown instead of an empty line. weight(1f) gives the text the rest
                            // of the row.
                            Text(
                                text = extraInfo.ifEmpty { listOf("Informations additionnelles indisponibles") }.joinToString(" · "),
                                modifier = Modifier.weight(1f),
                                fontSize = 11.sp,
                                color = EduColors.textMuted
                            )
                        }
                        LazyRow(
                            modifier = Modifier.padding(start = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            item {
                                // Only this button receives refreshTick.
                                SystemUserAction(u, scope, api, feedback, refreshTick)
                            }
                            // The arguments come in a different order than SystemUserAction, and
                            // no refreshTick is passed here.
                            item {
                                SystemUserDelete(scope, api, u, feedback)
                            }
                        }
                    }
    }
}
