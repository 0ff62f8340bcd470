/*
 * Shows one pending authorization request as a card with a single button that sends an approve
 * action through the runner.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EvaPending

/** Une demande d’autorisation en attente, avec son bouton d’approbation. */
@Composable
internal fun ApprovalCard(pending: EvaPending, runner: Runner) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            // The request carries only the pending item's session value and passes no success
            // callback.
            Button(onClick = { runner.run("approve", mapOf("session" to pending.session)) }) { Text("Approuver l’action") }
        }
    }
}
