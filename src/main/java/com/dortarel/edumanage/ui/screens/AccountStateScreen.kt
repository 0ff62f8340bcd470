/*
 * The account-state overlay shown over content routes while AccessEvents holds a block. The block
 * is read as an AccountSituation (a reduced one for families), with its steps and the actions of
 * AccountStateActions. A check asks the licence hub for a fresh snapshot (payment link) and the
 * school again through a branding refresh: only a success restores access. A discreet check runs
 * every minute, so the app reopens by itself.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.auth.SchoolRoles
import com.dortarel.edumanage.data.license.AccessBlock
import com.dortarel.edumanage.data.license.AccountTone
import com.dortarel.edumanage.data.license.AppLicenseStatusResponse
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.license.accountSituation
import com.dortarel.edumanage.data.license.discreetSituation
import com.dortarel.edumanage.data.license.isFamilyRole
import com.dortarel.edumanage.data.license.safePaymentUrl
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.components.EduLogo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import org.koin.compose.getKoin

/** État du compte : pourquoi l'accès est fermé et comment le rétablir. */
@Composable
fun AccountStateScreen(
    block: AccessBlock,
    onRestored: () -> Unit,
    onOpenWeb: (String, String) -> Unit,
    onSignOut: () -> Unit,
) {
    // The dependencies come from Koin and are remembered, so recomposing does not look them up
    // again.
    val koin = getKoin()
    val prefs = remember { koin.get<AppPreferences>() }
    val api = remember { koin.get<EduApiClient>() }
    val license = remember { koin.get<LicenseManager>() }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val role = prefs.userRole
    // Family roles get the reduced situation, and the checks skip the licence-hub refresh for
    // them.
    val discreet = isFamilyRole(role)
    // Decides the payment wording of a failed check and is passed to the actions.
    val isCentral = SchoolRoles.seesLicense(role)
    // Admin means the root flag, or a role that equals exactly "admin".
    val isAdmin = prefs.isRoot || role == "admin"
    // The status is normalised before any comparison, so " Paused " becomes "paused" and matches
    // the check in accountStateScreenCheck.
    val status = block.status.trim().lowercase()
    // The situation is recomputed on every recomposition, using today's date in the device time
    // zone.
    val situation = if (discreet) discreetSituation()
    else accountSituation(block, Clock.System.todayIn(TimeZone.currentSystemDefault()))
    // checking blocks a second check while one is running, and it also drives the spinner on the
    // check action.
    val checking = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Pair<String, CheckTone>?>(null) }
    // Holds the last check time as HH:MM. It stays null until a check has finished.
    val lastCheck = remember { mutableStateOf<String?>(null) }
    // Holds the latest licence-hub snapshot. A refresh that returns no snapshot keeps the previous
    // one.
    val hub = remember { mutableStateOf<AppLicenseStatusResponse?>(null) }
    // Set only by a successful check. It ends the background loop, and every later check returns
    // at once.
    val restored = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        while (!restored.value) {
            // The first automatic check waits a full minute. After that, each pass waits 60 s
            // after the previous check finishes, so checks are 60 s plus the check's own duration
            // apart.
            delay(60_000)
            // This background check passes announce = false, so a failure leaves the shown message
            // unchanged, while a success still restores access.
            accountStateScreenCheck(discreet, isCentral, block.hasLicense, api, onRestored, status, checking,
                restored, result, lastCheck, license, hub, false)
        }
    }
    // The payment link is taken from the hub snapshot's mobile link, then from its web link, then
    // from the block's link, and the first non-null value goes through safePaymentUrl.
    val payUrl = safePaymentUrl(hub.value?.mobilePaymentUrl ?: hub.value?.paymentUrl ?: block.paymentUrl)
    val colors = toneColors(situation.tone)

    // The column is capped at 560 dp and centred at the top, so the card does not stretch on wide
    // screens.
    Box(Modifier.fillMaxSize().background(Ac.Soft), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            EduLogo(40.dp)
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White)
                    .border(1.dp, Ac.Line, RoundedCornerShape(20.dp)).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // RoundedCornerShape(50) means 50 percent corners, which makes a capsule. The
                // pill's background and border come from the tone colours.
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(colors.bg).border(1.dp, colors.line, RoundedCornerShape(50))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { AccountStatePill(colors, situation) }
                Text(situation.title, color = Ac.Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(situation.lead, color = Ac.Ink2, fontSize = 15.sp)
                // The date row appears only when the situation has a date label, and
                // situation.date is shown beside that label.
                situation.dateLabel?.let { label ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(label, color = Ac.Muted, fontSize = 14.sp)
                        Text(situation.date, color = Ac.Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                if (situation.showSafe) {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Ac.SafeBg)
                            .border(1.dp, Ac.SafeLine, RoundedCornerShape(14.dp)).padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.VerifiedUser, null, tint = Ac.Green)
                        Text("Vos données sont conservées et en sécurité.", color = Ac.SafeInk, fontSize = 14.sp)
                    }
                }
                situation.stepsTitle?.let { Text(it, color = Ac.Brand, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                // Steps are numbered from 1, based on their position in the list.
                situation.steps.forEachIndexed { index, step ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Box(Modifier.size(26.dp).clip(CircleShape).background(Ac.Brand), contentAlignment = Alignment.Center) {
                            Text("${index + 1}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        Column {
                            Text(step.title, color = Ac.Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(step.text, color = Ac.Muted, fontSize = 13.sp)
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The arguments are positional, so their order must match AccountStateActions.
                    // Any exception from opening the payment link is swallowed, so a link that
                    // cannot be opened does nothing.
                    AccountStateActions(
                        block.hasLicense, isAdmin, isCentral, situation, status, payUrl, checking.value,
                        onPay = { runCatching { uriHandler.openUri(it) } },
                        onCheck = {
                            scope.launch {
                                // The manual check runs in the composition's coroutine scope, so
                                // it is cancelled when the screen leaves the composition.
                                runAccountStateCheck(discreet, isCentral, block.hasLicense, status, checking, result,
                                    lastCheck, hub, restored, api, license, onRestored)
                            }
                        },
                        onOpenWeb = onOpenWeb,
                    )
                }
                // The message colour follows the tone: green for success, its own colour for
                // offline, and a neutral ink for information.
                result.value?.let { (message, tone) ->
                    Text(
                        message,
                        color = when (tone) { CheckTone.SUCCESS -> Ac.Green; CheckTone.OFFLINE -> Color(0xFFB45309); CheckTone.INFO -> Ac.Ink2 },
                        fontSize = 14.sp,
                    )
                }
                lastCheck.value?.let { Text("Dernière vérification : $it", color = Ac.Muted, fontSize = 12.sp) }
            }
            // Sign-out sits outside the card and is shown whatever the situation.
            TextButton(onSignOut, Modifier.align(Alignment.CenterHorizontally)) { Text("Se déconnecter", color = Ac.Muted) }
        }
    }
}

/**
 * Each tone maps to three colours, and the pill uses the bg and line colours. OFF draws all three
 * from the shared palette instead of fixed values.
 */
private fun toneColors(tone: AccountTone): ToneColors = when (tone) {
    AccountTone.PAUSE -> ToneColors(Color(0xFF6366F1), Color(0xFFEEF2FF), Color(0xFFC7D2FE))
    AccountTone.DUE -> ToneColors(Color(0xFFEA580C), Color(0xFFFFF7ED), Color(0xFFFED7AA))
    AccountTone.OFF -> ToneColors(Ac.Muted, Ac.Side, Ac.Line)
    AccountTone.STOP -> ToneColors(Color(0xFFDC2626), Color(0xFFFEF2F2), Color(0xFFFECACA))
}

/**
 * A filled button in the brand colour, with a white icon and a white label.
 */
@Composable
internal fun PrimaryAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(Ac.Brand).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * An outlined button. While spinning is true, its icon rotates and clicks are disabled, so a
 * second check cannot start from it.
 */
@Composable
internal fun GhostAction(label: String, icon: ImageVector, spinning: Boolean = false, onClick: () -> Unit) {
    // The transition always runs, one linear turn every 900 ms, but the rotation is applied only
    // while spinning is true.
    val turn by rememberInfiniteTransition(label = "check").animateFloat(
        0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "turn",
    )
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, Ac.Line, RoundedCornerShape(12.dp))
            .clickable(enabled = !spinning, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp).rotate(if (spinning) turn else 0f), tint = Ac.Ink2)
        Text(label, color = Ac.Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Nouvelle vérification : instantané du hub de licence (lien de paiement), puis l'école par le
 * rafraîchissement de l'identité visuelle ; seul un succès rétablit l'accès. Le message du résultat
 * n'est affiché que si [announce].
 */
internal suspend fun accountStateScreenCheck(
    discreet: Boolean,
    isCentral: Boolean,
    hasLicense: Boolean,
    api: EduApiClient,
    onRestored: () -> Unit,
    status: String,
    checking: MutableState<Boolean>,
    restored: MutableState<Boolean>,
    result: MutableState<Pair<String, CheckTone>?>,
    lastCheck: MutableState<String?>,
    license: LicenseManager,
    hub: MutableState<AppLicenseStatusResponse?>,
    announce: Boolean,
) {
    // Both the minute loop and the button come through this guard. checking is set to true before
    // the first suspending call, so a check that is already running turns away the other caller.
    if (checking.value || restored.value) return
    checking.value = true
    // Only licensed accounts outside the family roles refresh the hub. A null snapshot keeps the
    // previous hub value.
    if (hasLicense && !discreet) license.refreshSilent().snapshot?.let { hub.value = it }
    // The branding refresh is the only test of access: its success alone restores access.
    val access = api.refreshBranding()
    val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    // For example, 9:05 is shown as "09:05".
    lastCheck.value = "%02d:%02d".format(now.hour, now.minute)
    // checking is cleared before the result is handled, so the spinner stops on both success and
    // failure.
    checking.value = false
    if (access.isSuccess) {
        // restored is set before onRestored, which stops the minute loop and blocks any further
        // check.
        restored.value = true
        result.value = "Accès rétabli." to CheckTone.SUCCESS
        onRestored()
        return
    }
    // Background checks stop here, so a failed background check never replaces the message from
    // the last manual check.
    if (!announce) return
    // The branches are tested in order, so a network failure is reported first. For example, an
    // IOException while paused gives the connection message, not the pause message.
    result.value = when {
        access.exceptionOrNull() is java.io.IOException -> "Connexion impossible : vérifiez votre réseau." to CheckTone.OFFLINE
        status == "paused" -> "L’abonnement est toujours en pause." to CheckTone.INFO
        isCentral -> "Le paiement n’est pas encore confirmé. Réessayez dans quelques instants." to CheckTone.INFO
        else -> "L’accès n’est pas encore rétabli." to CheckTone.INFO
    }
}
