/*
 * Renders the body of the Android subscription card from one SubAndroid snapshot, reading and
 * writing Compose state holders that the caller owns and passes into the constructor. Each section
 * appears only when its data is present: the header, trial progress, the reactivation offer, a
 * pending-request notice, the request form and the history. The busy flag disables both action
 * buttons. Reactivation only raises the confirmReactivate flag. A request is sent through act,
 * together with the scope, the api, the notice and the reload counter.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SubAndroid
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the Android subscription card: status and label, trial
 * countdown, self-service reactivation, the service-request form and
 * the recent history.
 */
internal class SubscriptionContent(
  private val subscription: SubAndroid,
  private val scope: CoroutineScope,
  private val api: EduApiClient,
  private val confirmReactivate: MutableState<Boolean>,
  private val busy: MutableState<Boolean>,
  private val choice: MutableState<String>,
  private val reason: MutableState<String>,
  private val notice: MutableState<Pair<String, Boolean>?>,
  private val reload: MutableState<Int>,
) {
  /**
   * As an extension on ColumnScope, this can only be called from inside a Column content lambda,
   * and its sections stack in that column.
   */
  @Composable
  fun ColumnScope.Content() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      Icon(Icons.Rounded.PhoneAndroid, null, tint = NativePalette.green)
      Column(Modifier.weight(1f)) {
        Text("Mon abonnement Android", color = NativePalette.text, fontWeight = FontWeight.Bold)
        // Blank detail or label text is skipped, so the header never shows an empty line or an
        // empty pill.
        if (subscription.detail.isNotBlank()) {
          Text(subscription.detail, color = NativePalette.muted, fontSize = 12.sp)
        }
      }
      if (subscription.label.isNotBlank()) {
        Text(
          subscription.label, color = NativePalette.ink(NativePalette.green), fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.clip(RoundedCornerShape(50)).background(NativePalette.soft(NativePalette.green)).padding(horizontal = 8.dp, vertical = 3.dp),
        )
      }
    }

    // Trial countdown and self-service reactivation.
    subscription.trial?.let { trial ->
      val total = trial.daysTotal.coerceAtLeast(1)
      // The bar shows elapsed days over total days. For example, daysTotal 14 and daysLeft 4 give
      // 10/14, about 0.71. Raising the total to at least 1 avoids dividing by zero. The clamp
      // keeps a negative daysLeft, or one above the total, inside 0 to 1.
      LinearProgressIndicator(
        progress = { ((total - trial.daysLeft).toFloat() / total).coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
      )
      // Plurals are built by hand: 3 gives "3 jours d'essai restants", 1 gives "1 jour d'essai
      // restant", and 0 or less shows the last-day text.
      Text(
        if (trial.daysLeft <= 0) "Dernier jour d'essai"
        else "${trial.daysLeft} jour${if (trial.daysLeft > 1) "s" else ""} d'essai restant${if (trial.daysLeft <= 1) "" else "s"}",
        color = NativePalette.text, fontSize = 13.sp,
      )
    }
    // The offer shows only when reactivation exists and selfService is true. The button only sets
    // the confirmation flag and makes no network call here.
    subscription.reactivation?.takeIf { it.selfService }?.let { reactivation ->
      Text("Votre avance couvre ${reactivation.month}. R\u00e9activez l'application tout de suite.", color = NativePalette.text, fontSize = 13.sp)
      Button(
        enabled = !busy.value,
        onClick = { confirmReactivate.value = true },
        colors = ButtonDefaults.buttonColors(containerColor = NativePalette.green),
      ) { Text("Réactiver l'application") }
    }

    subscription.request?.let { request ->
      NativeNotice("Demande envoy\u00e9e${if (request.requestedAt.isNotBlank()) " le ${frDate(request.requestedAt)}" else ""} : votre fournisseur vous r\u00e9pondra par courriel.")
    }

    // The whole form is hidden when no choices are offered, which also guarantees that
    // keys.first() below has a key to return.
    if (subscription.choices.isNotEmpty()) {
      // Fall back to the first offered choice when the current one is not offered.
      if (choice.value !in subscription.choices) choice.value = subscription.choices.keys.first()
      Text("Faire une demande", color = NativePalette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ChoiceChips(subscription, choice)
      }
      // Input is cut to 1000 characters, so longer pasted text is truncated silently.
      OutlinedTextField(
        value = reason.value,
        onValueChange = { reason.value = it.take(1000) },
        label = { Text("Motif de la demande") },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
      )
      // Submitting needs at least 5 characters after trimming: "  abc  " trims to 3 and leaves the
      // button disabled. The field is cleared right after act is called, whatever the outcome.
      Button(
        enabled = !busy.value && reason.value.trim().length >= 5,
        onClick = {
          act(scope, busy, api, notice, reload, "request", choice.value, reason.value.trim())
          reason.value = ""
        },
      ) { Text("Envoyer la demande") }
    }

    // History: the first 8 events.
    if (subscription.timeline.isNotEmpty()) {
      Text("Historique", color = NativePalette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      // Up to the first 8 events are shown in list order. The amount is appended after a middle
      // dot only when it is not blank.
      subscription.timeline.take(8).forEach { event ->
        Text(
          "\u2022 ${frDate(event.date)} \u2014 ${event.text}${if (event.amount.isNotBlank()) " \u00b7 ${event.amount}" else ""}",
          color = NativePalette.muted, fontSize = 12.sp,
        )
      }
    }
  }
}

/** Une puce par type de demande proposé ; la puce choisie est celle de [choice]. */
@Composable
private fun ChoiceChips(subscription: SubAndroid, choice: MutableState<String>) {
  subscription.choices.forEach { (key, label) ->
    FilterChip(selected = choice.value == key, onClick = { choice.value = key }, label = { Text(label) })
  }
}
