/*
 * Builds the body of an account action sheet for one evaluator account, choosing what to show from
 * a step key: a device-count stepper, a name field, a team picker, or the default menu of actions.
 * Menu rows do not run actions themselves. Each row either switches the shared step state, fills
 * the shared confirm triple, or calls onAction with an action key and its parameters. The name,
 * devices, step and confirm states belong to the caller and are changed here, so the caller reads
 * them to finish an action. The teams and account values are only read.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.GppBad
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material.icons.rounded.PhonelinkErase
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.SupervisorAccount
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EvaAccount
import com.dortarel.edumanage.data.network.EvaTeamRef
import com.dortarel.edumanage.ui.native_.NativePalette

internal class AccountSheetRows(
    private val teams: List<EvaTeamRef>,
    private val account: EvaAccount,
    private val onAction: (String, Map<String, Any?>) -> Unit,
    private val name: MutableState<String>,
    private val devices: MutableIntState,
    private val step: MutableState<String>,
    private val confirm: MutableState<Triple<String, String, String>?>,
) {
    /**
     * The scope parameter is never read. Only the key passed as it decides what is drawn.
     */
    @Suppress("DEPRECATION", "unused")
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: String,
    ) {
        // The default menu can reach nine rows, so the column scrolls instead of clipping on short
        // screens.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Any key other than link, rename or assign falls through to the main menu. This
            // includes keys the caller never sets.
            when (it) {
                "link" -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = "Appareils autorisés", modifier = Modifier.weight(1f))
                        // The decrement stops at 1. At 1 a click does nothing, and at 3 it gives
                        // 2.
                        IconButton(onClick = {
                            if (devices.intValue > 1) {
                                devices.intValue = devices.intValue - 1
                            }
                        }) {
                            Icon(Icons.Rounded.Remove, contentDescription = null)
                        }
                        Text(text = "${devices.intValue}", fontWeight = FontWeight.Bold)
                        // The increment stops at 10. These two checks keep the value in 1..10 only
                        // if the caller starts it inside that range.
                        IconButton(onClick = {
                            if (devices.intValue < 10) {
                                devices.intValue = devices.intValue + 1
                            }
                        }) {
                            Icon(Icons.Rounded.Add, contentDescription = null)
                        }
                    }
                }

                "rename" -> {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it.take(160) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Nom") },
                    )
                }

                "assign" -> {
                    Text(
                        text = "Nouvelle commission (un mot de passe provisoire est généré)",
                        color = NativePalette.muted,
                        fontSize = 12.sp,
                    )
                    // The account's current team is left out. With teams A and B and account.team
                    // equal to A, only B is listed.
                    for (team in teams.filter { it.id != account.team }) {
                        // Choosing a team calls onAction at once, with no confirmation step. The
                        // only parameter sent is the destination team id.
                        SheetRow(title = team.name, icon = Icons.Rounded.Groups, tint = NativePalette.blue, onClick = {
                            onAction(
                                "account_assign",
                                mapOf("destination" to team.id),
                            )
                        })
                    }
                    // This is true when every team is the current one, and also when teams is
                    // empty, because all on an empty list returns true. In both cases the loop
                    // above drew no rows.
                    if (teams.all { it.id == account.team }) {
                        Text("Aucune autre commission active.", color = NativePalette.muted)
                    }
                }

                else -> {
                    // This only moves the sheet to the link step, where the device stepper shows.
                    // The link itself is made by the caller.
                    SheetRow(title = "Créer ou renouveler son lien personnel", icon = Icons.Rounded.Link, tint = NativePalette.cyan, onClick = {
                        step.value = "link"
                    })
                    // The title depends on the supervisor flag, but the confirm key is
                    // access_level either way. The caller decides which direction to apply.
                    SheetRow(title = if (account.supervisor) "Rétrograder en évaluateur" else "Promouvoir superviseur", icon = Icons.Rounded.SupervisorAccount, tint = NativePalette.cyan, onClick = {
                        confirm.value = Triple(
                            "access_level",
                            "Changer le rôle de ${account.name} ?",
                            "Ses sessions sont coupées ; il devra se reconnecter avec ses nouveaux droits.",
                        )
                    })
                    SheetRow(title = "Réinitialiser le mot de passe", icon = Icons.Rounded.Password, tint = NativePalette.orange, onClick = {
                        confirm.value = Triple(
                            "password_reset",
                            "Réinitialiser le mot de passe ?",
                            "Un mot de passe provisoire sera affiché une seule fois. Ses sessions actuelles sont coupées.",
                        )
                    })
                    // This is the only menu row that calls onAction directly. It passes an empty
                    // map and asks for no confirmation.
                    SheetRow(title = "Déconnecter ses appareils", icon = Icons.Rounded.PhonelinkErase, tint = NativePalette.blue, onClick = {
                        onAction("sessions_revoke", emptyMap())
                    })
                    // The row appears only when approved equals exactly 1. Any other value hides
                    // it.
                    if (account.approved == 1) {
                        SheetRow(title = "Retirer l’autorisation de mission", icon = Icons.Rounded.GppBad, tint = NativePalette.orange, onClick = {
                            confirm.value = Triple(
                                "approval_revoke",
                                "Retirer l’autorisation ?",
                                "Une nouvelle approbation sera nécessaire à sa prochaine connexion.",
                            )
                        })
                    }
                    SheetRow(title = "Changer de commission", icon = Icons.Rounded.SwapHoriz, tint = NativePalette.purple, onClick = {
                        step.value = "assign"
                    })
                    SheetRow(title = "Corriger le nom", icon = Icons.Rounded.Edit, tint = NativePalette.blue, onClick = { step.value = "rename" })
                    // Revocation is offered only for active accounts. The delete row below is
                    // shown whatever the account state.
                    if (account.active) {
                        SheetRow(title = "Révoquer le compte", icon = Icons.Rounded.Block, tint = NativePalette.pink, onClick = {
                            confirm.value = Triple("account_revoke", "Révoquer ${account.name} ?", "Le compte ne pourra plus se connecter. Son historique est conservé.")
                        })
                    }
                    SheetRow(title = "Supprimer le compte", icon = Icons.Rounded.DeleteForever, tint = NativePalette.pink, onClick = {
                        confirm.value = Triple(
                            "account_delete",
                            "Supprimer ${account.name} ?",
                            "Le compte et ses liens sont désactivés définitivement. Les notes saisies et le journal sont conservés.",
                        )
                    })
                }
            }
        }
    }
}
