/*
 * Shows the signed-in student's family codes and lets them be copied or shared with relatives.
 * FamilyCodeScreen resolves its services from Koin once. A LaunchedEffect keyed on a reload
 * counter and the app refresh tick then fetches the code list into Compose state. Incrementing
 * that counter, either from the error notice's retry or through GenerateCodeForm, which receives
 * it, starts a fresh fetch. Codes are split by their valide flag: active ones get a usage gauge
 * plus copy and send ActionChip buttons, used ones go to InactiveCodes. shareMessage builds the
 * text that is sent, and frDate formats expiry dates in French.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.ui.native_.NativeButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalFamilleCode
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.ShareHelper
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.appRefreshTick
import com.dortarel.edumanage.ui.native_.homeReveal

import org.koin.compose.getKoin

/**
 * Twelve month names, indexed by month number minus one in frDate.
 */
private val MONTHS_FR = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/** « AAAA-MM-JJ… » → « J mois AAAA » ; renvoie la valeur brute si le mois est illisible. */
private fun frDate(raw: String): String {
    // Only the first ten characters are kept, so any time suffix after the date is ignored before
    // splitting on dashes.
    val parts = raw.take(10).split("-")
    // A missing or non-numeric month segment makes the whole input come back unchanged.
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return raw
    // Leading zeros are stripped, so a day segment of "07" is shown as "7".
    val day = parts.getOrNull(2)?.trimStart('0')
    // A month outside 1..12 yields an empty name instead of throwing; parts[0] always exists
    // because split returns at least one element.
    return "$day ${MONTHS_FR.getOrElse(month - 1) { "" }} ${parts[0]}"
}

/**
 * Codes famille : un seul code permet à plusieurs proches (papa, maman, tuteur…) de se créer
 * chacun un compte parent. Les codes se génèrent ici et se partagent par WhatsApp / SMS.
 */
@Composable
fun FamilyCodeScreen(onBack: () -> Unit) {
    // Services are fetched inside remember, so each lookup happens once per composition and not on
    // every recomposition.
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // A config that fails to load becomes null, and the school name and site URL below then fall
    // back to defaults.
    val config: SchoolConfig? = remember {
        try {
            koin.get<ConfigStore>().load()
        } catch (e: Throwable) {
            null
        }
    }
    val share = remember { koin.get<ShareHelper>() }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The last successfully loaded list; it is kept when a later fetch fails.
    val codes = remember { mutableStateOf<List<PortalFamilleCode>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val generating = remember { mutableStateOf(false) }
    // The usage limit offered for a new code, starting at 5 and shared with GenerateCodeForm.
    val maxUses = remember { mutableStateOf(5) }
    // Holds the code most recently copied. Because it is a single value, only that one chip reads
    // "Copié" at a time.
    val copiedCode = remember { mutableStateOf<String?>(null) }
    // Incrementing this counter restarts the LaunchedEffect below and so reloads the list.
    val reload = remember { mutableStateOf(0) }
    val refresh = appRefreshTick()

    // A change to either key cancels any fetch still running and starts a new one.
    LaunchedEffect(reload.value, refresh) {
        loading.value = true
        val result = client.portalFamilleCodes()
        // Only a success replaces the codes and clears the error, so a failed refresh leaves the
        // previous list on screen.
        if (result.isSuccess) {
            codes.value = result.getOrThrow().codes
            error.value = null
        }
        // A failure stores a readable message, which is shown by the notice further down.
        result.exceptionOrNull()?.let { error.value = it.userFacingMessage() }
        loading.value = false
    }

    // Falls back to "l'école" when there is no config or the name is blank.
    val schoolName = config?.ecoleNom.orEmpty().ifBlank { "l'école" }
    // Drops everything from "/api/v1" onward and any trailing slashes, so "base/api/v1" becomes
    // "base". Without that marker the whole string is kept, and without config it is empty.
    val siteUrl = config?.apiBase.orEmpty().substringBefore("/api/v1").trimEnd('/')
    // Empty when no user name is stored; shareMessage then leaves out the "de …" part.
    val student = prefs.userName.orEmpty()

    NativePage(title = "Codes famille", subtitle = "Associer vos parents à votre compte", onBack = onBack) {
        // ── Explication : à quoi ça sert
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8), Color(0xFF0EA5E9))))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Rounded.FamilyRestroom, null, tint = Color.White, modifier = Modifier.size(34.dp))
            Text("Un seul code pour toute la famille", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Papa, maman, tuteur, grands frères… chacun saisit le même code sur son téléphone " +
                    "et obtient son propre accès à vos résultats, paiements et communiqués.",
                color = Color.White.copy(.88f), fontSize = 13.sp, lineHeight = 19.sp,
            )
        }

        NativeTitle("Comment ça marche")
        // The three steps are numbered with index + 1, and homeReveal(index) gives each row its
        // own position in the reveal.
        listOf(
            Triple(Icons.Rounded.Add, "Générez un code", "Choisissez combien de personnes l'utiliseront."),
            Triple(
                Icons.Rounded.Share, "Envoyez-le",
                "Par WhatsApp ou SMS : le message contient le lien de l'application et la marche à suivre.",
            ),
            Triple(
                Icons.Rounded.PersonAdd, "Ils l'activent",
                "Dans l'application : choisir l'école, puis « Nouveau parent » et saisir le code.",
            ),
        ).forEachIndexed { index, (icon, title, text) ->
            Row(
                Modifier
                    .homeReveal(index)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(NativePalette.surface)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(NativePalette.soft(NativePalette.blue)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text((index + 1).toString(), color = NativePalette.blue, fontWeight = FontWeight.ExtraBold)
                }
                Column(Modifier.weight(1f)) {
                    Text(title, color = NativePalette.text, fontWeight = FontWeight.Bold)
                    Text(text, color = NativePalette.muted, fontSize = 12.sp)
                }
                Icon(icon, null, tint = NativePalette.muted, modifier = Modifier.size(20.dp))
            }
        }

        NativeTitle("Nouveau code")
        NativeCard {
            // The form receives the shared scope, client and state holders, including the reload
            // counter and error.
            GenerateCodeForm(scope, client, maxUses, generating, reload, error)
        }

        // The notice's action increments reload, retrying the fetch.
        error.value?.let { NativeNotice(it, true) { reload.value += 1 } }
        // The placeholder appears only while nothing has loaded yet; a refresh keeps the existing
        // cards visible.
        if (loading.value && codes.value.isEmpty()) NativeLoading(2)

        // Codes are split by the server's valide flag, and every code lands in exactly one of the
        // two lists.
        val active = codes.value.filter { it.valide }
        val used = codes.value.filter { !it.valide }

        // The number of active codes is passed as the title's second argument.
        if (active.isNotEmpty()) NativeTitle("Codes actifs", active.size.toString())
        active.forEachIndexed { index, code ->
            val ratio = if (code.maxUses > 0) code.usesCount.toFloat() / code.maxUses else 0f
            // Eases the gauge toward the new ratio over 900 ms whenever the usage count changes.
            val animated by animateFloatAsState(
                ratio,
                tween(900, easing = FastOutSlowInEasing),
                label = "uses",
            )
            Column(
                Modifier
                    .homeReveal(index)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(NativePalette.surface)
                    .border(1.5.dp, NativePalette.green.copy(.35f), RoundedCornerShape(20.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Groups the code in fours for readability, so "ABCD1234" is shown as "ABCD
                    // 1234"; only this display is grouped, and the copy and share actions use the
                    // raw code.
                    Text(
                        code.code.chunked(4).joinToString(" "),
                        color = NativePalette.ink(NativePalette.green),
                        fontSize = 30.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
                        letterSpacing = 2.sp, modifier = Modifier.weight(1f),
                    )
                    Icon(Icons.Rounded.Verified, null, tint = NativePalette.green)
                }
                // Adds the plural "s" only when maxUses is above 1. The remaining count is taken
                // from the server's restantes field, not computed here.
                Text(
                    "${code.usesCount} / ${code.maxUses} activation${if (code.maxUses > 1) "s" else ""} " +
                        "· encore ${code.restantes} · jusqu'au ${frDate(code.expires)}",
                    color = NativePalette.muted, fontSize = 12.sp,
                )
                // Jauge d'utilisations
                Box(
                    Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(NativePalette.line),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The inner bar's width is the animated fraction of the track, from 0 for
                    // unused to 1 for full.
                    Box(
                        Modifier.fillMaxWidth(animated).fillMaxHeight().clip(RoundedCornerShape(50))
                            .background(NativePalette.green),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Copying a different code moves the "Copié" mark to it, because copiedCode
                    // holds a single value.
                    ActionChip(
                        label = if (copiedCode.value == code.code) "Copié" else "Copier",
                        icon = if (copiedCode.value == code.code) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                        color = NativePalette.blue,
                        modifier = Modifier.weight(1f),
                    ) {
                        clipboard.setText(AnnotatedString(code.code))
                        copiedCode.value = code.code
                    }
                    ActionChip("Envoyer", Icons.Rounded.Share, NativePalette.green, Modifier.weight(1f)) {
                        // Any exception raised while sharing is caught here and discarded, so a
                        // failed share leaves the screen as it is.
                        runCatching {
                            share.shareText(
                                shareMessage(student, schoolName, siteUrl, code),
                                "Code famille",
                            )
                        }
                    }
                }
            }
        }

        // Shown only once loading has finished, so it never flashes up during the first fetch.
        if (!loading.value && codes.value.isEmpty()) {
            NativeNotice("Aucun code pour le moment. Générez-en un pour votre famille.")
        }

        // The section animates in when the first used code appears and out when none remain.
        AnimatedVisibility(visible = used.isNotEmpty()) {
            InactiveCodes(used)
        }
    }
}

/**
 * A full-width pill button whose icon and label use the ink shade of color on its soft background;
 * the Button role makes accessibility services announce it as a button.
 */
@Composable
private fun ActionChip(
    label: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(NativePalette.soft(color))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = NativePalette.ink(color), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = NativePalette.ink(color), fontWeight = FontWeight.Bold)
    }
}

/** Message prêt à envoyer par WhatsApp/SMS. */
private fun shareMessage(student: String, schoolName: String, site: String, code: PortalFamilleCode): String = buildString {
    // Builds the message line by line, with blank lines separating the header, the code, the steps
    // and the validity note.
    append("Code famille Edu Manage Pro")
    // The student's name appears only when it is not blank.
    if (student.isNotBlank()) append(" de $student")
    append(" — $schoolName\n\n")
    append("Code : ${code.code}\n\n")
    append("1. Installez l'application Edu Manage Pro")
    // The install link is added only when a site base is known; otherwise the step just names the
    // app.
    if (site.isNotBlank()) append(" : $site/store.php")
    append("\n2. Choisissez « $schoolName »\n3. Touchez « Nouveau parent » et saisissez le code.\n\n")
    append("Valable jusqu'au ${frDate(code.expires)}")
    // The per-person note appears only for codes usable more than once; a single-use code's
    // message ends right after the expiry date.
    if (code.maxUses > 1) append(" pour ${code.maxUses} personnes (un compte chacun)")
    append(".")
}

/**
 * Family-code form: the user picks how many people (1 to 8) the code covers, then asks the API
 * to generate it. Only reads and writes the passed-in state; the counter, flags and error are never created here.
 */
@Composable
private fun ColumnScope.GenerateCodeForm(
    scope: CoroutineScope,
    api: EduApiClient,
    people: MutableState<Int>,
    generating: MutableState<Boolean>,
    reload: MutableState<Int>,
    error: MutableState<String?>,
) {
    Text("Nombre de personnes", color = NativePalette.text, fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The number of people is kept between 1 and 8.
        IconButton(onClick = { if (people.value > 1) people.value -= 1 }) { Text("−", color = NativePalette.text, fontSize = 22.sp) }
        Text(people.value.toString(), color = NativePalette.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        IconButton(onClick = { if (people.value < 8) people.value += 1 }) { Text("+", color = NativePalette.text, fontSize = 22.sp) }
        // The label follows the count: 1 shows the singular text, 3 shows the plural one, and
        // weight(1f) gives it the row's leftover width.
        Text(
            if (people.value == 1) "une seule personne" else "personnes (un compte chacune)",
            modifier = Modifier.weight(1f),
            color = NativePalette.muted,
            fontSize = 12.sp,
        )
    }
    Text("Valable jusqu'à la fin de l'année scolaire.", color = NativePalette.muted, fontSize = 12.sp)
    NativeButton(
        "Générer le code",
        onClick = {
            generating.value = true
            scope.launch {
                api.portalGenerateFamilleCode(people.value)
                    .onSuccess {
                        // Incremented rather than set, so each success changes the value (2 to 3,
                        // then 4), and observers react even to repeated generations.
                        reload.value += 1
                    }
                    .onFailure { error.value = it.userFacingMessage() }
                // Runs after whichever callback fired, so the spinner stops on both success and
                // failure.
                generating.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        loading = generating.value,
        leadingIcon = Icons.Rounded.Add,
    )
}

/** Codes déjà utilisés ou expirés, en liste discrète. */
@Composable
private fun InactiveCodes(codes: List<PortalFamilleCode>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NativeTitle("Codes inactifs", codes.size.toString())
        codes.forEach { code ->
            NativeCard {
                Text(code.code.chunked(4).joinToString(" "), color = NativePalette.muted, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text("${code.statut} · ${code.usesCount} / ${code.maxUses} · ${frDate(code.expires)}", color = NativePalette.muted, fontSize = 12.sp)
            }
        }
    }
}
