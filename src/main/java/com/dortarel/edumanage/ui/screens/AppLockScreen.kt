/*
 * Renders the app lock screen, which lets the user unlock with a biometric prompt, a PIN pad, or
 * both, depending on what the AppLockManager and BiometricAuth instances from Koin report. The PIN
 * being typed, the error text and the remaining lockout seconds are kept in local Compose state,
 * and every unlock decision is delegated to AppLockManager. A coroutine polls the manager once per
 * second for the lockout countdown, which disables digit entry and the OK key. The biometric
 * prompt opens automatically on entry and can be reopened from a button below the pad.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.platform.BiometricAuth
import com.dortarel.edumanage.security.AppLockManager
import com.dortarel.edumanage.ui.components.EduLogo
import com.dortarel.edumanage.ui.components.PulsingBox
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.nav.SetStatusBarIcons
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.delay
import org.koin.compose.getKoin

/** Écran de verrou : biométrie et/ou PIN. */
@Composable
fun AppLockScreen() {
  val koin = getKoin()
  // remember keeps these two Koin lookups from running again on every recomposition.
  val appLock = remember { koin.get<AppLockManager>() }
  val biometric = remember { koin.get<BiometricAuth>() }
  var pin by remember { mutableStateOf("") }
  var error by remember { mutableStateOf<String?>(null) }
  var lockoutSeconds by remember { mutableStateOf(0) }
  val showBiometric = appLock.biometricEnabled && biometric.isAvailable
  val hasPin = appLock.hasPin
  // The label is read once and reused in the prompt subtitle, the hint text and the biometric
  // button.
  val biometricLabel = remember { biometric.methodsLabel() }

  // Demande biométrique automatique à l'ouverture
  LaunchedEffect(showBiometric) {
    // Keyed on showBiometric, so the prompt opens on entry and again whenever the flag becomes
    // true. Errors are ignored here so that dismissing the automatic prompt leaves no message on
    // screen.
    if (showBiometric) {
      biometric.authenticate(
        title = "Déverrouiller Edu Manage",
        subtitle = "Utilisez $biometricLabel",
        onSuccess = { appLock.unlockWithBiometric() },
        onError = { }
      )
    }
  }

  // Timer lockout
  LaunchedEffect(Unit) {
    // Runs for as long as the screen stays composed and is cancelled when it leaves. Each tick
    // refreshes lockoutSeconds, which drives both the countdown text and the locked flag.
    while (true) {
      lockoutSeconds = appLock.lockoutRemainingSeconds()
      delay(1000)
    }
  }

  // Icônes claires sur le fond dégradé
  SetStatusBarIcons(darkIcons = false)
  val locked = lockoutSeconds > 0

  fun onDigit(d: String) {
    // Digits are dropped during lockout, and input stops at 8 characters, which matches the upper
    // bound checked in onValidate.
    if (lockoutSeconds > 0) return
    if (pin.length < 8) { pin += d; error = null }
  }

  fun onBackspace() {
    // Backspace still works during lockout, and it always clears the current error message.
    if (pin.isNotEmpty()) pin = pin.dropLast(1)
    error = null
  }

  fun onValidate() {
    if (lockoutSeconds > 0) return
    val cleaned = pin
    // The length is checked before the manager is called. For example, "123" only sets the error
    // message and does not count as an attempt.
    if (cleaned.length !in 4..8) {
      error = "Le code PIN doit contenir 4 à 8 chiffres."
      return
    }
    // On success the PIN and error are cleared. Leaving the screen is up to whatever observes
    // AppLockManager.
    if (appLock.unlockWithPin(cleaned)) {
      pin = ""
      error = null
    } else {
      pin = ""
      // The lockout is read right after a failed attempt, so the block message appears at once
      // instead of on the next one-second tick.
      lockoutSeconds = appLock.lockoutRemainingSeconds()
      error = if (lockoutSeconds > 0) "Accès temporairement bloqué." else "Code incorrect"
    }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(Brush.verticalGradient(listOf(NativePalette.blue, NativePalette.navy)))
      .statusBarsPadding().navigationBarsPadding()
      .padding(24.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    EduLogo(72.dp)
    Spacer(Modifier.height(20.dp))
    Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(36.dp), tint = EduColors.onAccent)
    Spacer(Modifier.height(12.dp))
    Text("Application verrouillée", color = EduColors.onAccent, fontSize = 22.sp, fontWeight = FontWeight.Black)
    if (locked) {
      PulsingBox {
        Text(
          "Trop d'essais.\nRéessayez dans $lockoutSeconds s.",
          color = EduColors.onAccent, fontSize = 13.sp, textAlign = TextAlign.Center
        )
      }
    } else {
      Text(
        if (hasPin) "Saisissez votre code PIN" else "Déverrouillez avec $biometricLabel",
        color = EduColors.onAccent.copy(alpha = 0.75f), fontSize = 13.sp
      )
    }
    Spacer(Modifier.height(28.dp))
    // Points
    if (hasPin) {
      Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // At least six dots are drawn and the first pin.length of them are filled. A 3-digit entry
        // shows 6 dots with 3 filled, and an 8-digit entry shows 8 dots, all filled.
        repeat(maxOf(6, pin.length)) { i ->
          Box(
            modifier = Modifier.size(14.dp).clip(CircleShape)
              .background(if (i < pin.length) EduColors.onAccent else EduColors.onAccent.copy(alpha = 0.25f))
          )
        }
      }
    }
    error?.let {
      Spacer(Modifier.height(12.dp))
      Text(it, color = EduColors.red, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
    // When no PIN is set, only the biometric button below remains as a way to unlock.
    if (hasPin) {
      Spacer(Modifier.height(28.dp))
      // Only validation is gated here; onDigit blocks digit entry on its own during lockout.
      PinPad(
        canValidate = !locked,
        onDigit = ::onDigit,
        onBackspace = ::onBackspace,
        onValidate = ::onValidate
      )
    }
    if (showBiometric) {
      Spacer(Modifier.height(20.dp))
      Row(
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable {
          // Unlike the automatic prompt, errors from this manual attempt are shown in the error
          // text.
          biometric.authenticate(
            "Déverrouiller Edu Manage", biometricLabel,
            onSuccess = { appLock.unlockWithBiometric() },
            onError = { error = it }
          )
        }.padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
      ) {
        Icon(imageVector = Icons.Outlined.Fingerprint, contentDescription = null, tint = EduColors.onAccent)
        Text(biometricLabel, color = EduColors.onAccent, fontWeight = FontWeight.SemiBold)
      }
    }
  }
}

@Composable
private fun PinPad(
  canValidate: Boolean,
  onDigit: (String) -> Unit, onBackspace: () -> Unit, onValidate: () -> Unit
) {
  // The keys form a 3-column grid whose last row holds OK, 0 and backspace.
  val keys = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("✓", "0", "⌫"))
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    keys.forEach { row ->
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        row.forEach { k ->
          when (k) {
            ""  -> Spacer(Modifier.size(72.dp))
            "⌫" -> PinKey(onBackspace) { Icon(Icons.AutoMirrored.Outlined.Backspace, null, tint = EduColors.onAccent) }
            "✓" -> PinKey({ if (canValidate) onValidate() }) {
              Text("OK", color = if (canValidate) EduColors.onAccent else EduColors.onAccent.copy(alpha = 0.4f), fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
            else -> PinKey({ onDigit(k) }) { Text(k, color = EduColors.onAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
          }
        }
      }
    }
  }
}

@Composable
private fun PinKey(onClick: () -> Unit, content: @Composable () -> Unit) {
  // Each key is a 72 dp circle with a translucent background, and the whole circle is the click
  // target.
  Box(
    modifier = Modifier.size(72.dp).clip(CircleShape)
      .background(EduColors.onAccent.copy(alpha = 0.12f))
      .clickable(onClick = onClick),
    contentAlignment = Alignment.Center
  ) { content() }
}
