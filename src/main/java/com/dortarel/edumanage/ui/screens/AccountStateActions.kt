/*
 * Chooses the action buttons for the account state screen from licence presence, role, status and
 * situation, emitting them into the caller's flow row. A when picks at most one primary block.
 * Then, whenever a licence exists, a ghost check button follows. Clicks go out only through the
 * callbacks, as a URL to pay or a title and page path to open.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.license.AccountSituation

/** Blocs d'actions selon la situation et le rôle de l'utilisateur. */
@Composable
internal fun FlowRowScope.AccountStateActions(
    hasLicense: Boolean,
    isAdmin: Boolean,
    isCentral: Boolean,
    situation: AccountSituation,
    status: String,
    payUrl: String?,
    checking: Boolean,
    onPay: (String) -> Unit,
    onCheck: () -> Unit,
    onOpenWeb: (String, String) -> Unit
) {
    // Branches are tested in order, so a missing licence wins over a paused status, and a paused
    // status wins over a payable situation.
    when {
        !hasLicense -> {
            // A user without a licence who is not an admin gets no primary action here, and no
            // check button below either.
            if (isAdmin) {
                PrimaryAction("Activer la licence", Icons.Rounded.Key) {
                    onOpenWeb("Licence", "interfaceLicence.php")
                }
            }
        }

        status == "paused" -> {
            if (isCentral) {
                PrimaryAction("Reprendre mon abonnement", Icons.Rounded.PauseCircle) {
                    onOpenWeb("État du compte", "licenceBloquee.php")
                }
            }
        }

        // Reached only with a licence and a status other than "paused". When nothing matches, only
        // the check button appears.
        isCentral && situation.payable -> {
            // With a payment link the user pays directly and can also open invoices. Without one,
            // renewal goes through the billing page.
            if (payUrl != null) {
                PrimaryAction("Régler maintenant", Icons.Rounded.Lock) {
                    onPay(payUrl)
                }
                GhostAction("Voir mes factures", Icons.Rounded.Receipt) {
                    onOpenWeb("Facturation", "facturationLicence.php")
                }
            } else {
                PrimaryAction("Renouveler l’abonnement", Icons.Rounded.Autorenew) {
                    onOpenWeb(
                        "Facturation",
                        "facturationLicence.php?service=subscription#commercePanel"
                    )
                }
            }
        }
    }

    // Added after whichever block ran above, including for users who are not central.
    if (hasLicense) {
        GhostAction(
            label = when {
                // Checking takes priority over the other labels and also makes the icon spin.
                checking -> "Vérification…"
                isCentral && situation.payable -> "J’ai déjà payé : vérifier"
                else -> "Vérifier à nouveau"
            },
            icon = Icons.Rounded.Autorenew,
            spinning = checking,
            onClick = { onCheck() }
        )
    }
}
