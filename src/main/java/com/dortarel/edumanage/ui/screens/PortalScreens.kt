/*
 * Builds the parent and student portal screens for announcements, exam badges, invoices with
 * receipts, and report cards, and routes the finance, grades and family entries to screens in the
 * portals package. The three fetching screens that depend on a child (exam badges, invoices,
 * report cards) share one pattern. Each holds loading, error, data and selected-child state, and
 * runs a local load function whenever the selected matricule or the refresh tick changes. For
 * parents, the selected child is read from and written back to AppPreferences, so a child picked
 * on one of these screens is the starting choice on the others. The private usd and fmtDate
 * helpers format amounts and server dates for display.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalAnnonce
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.screens.portals.FamilyCodeScreen
import com.dortarel.edumanage.ui.screens.portals.StudentFinanceScreen
import com.dortarel.edumanage.ui.screens.portals.StudentGradesScreen
import kotlinx.coroutines.launch
import kotlin.math.abs

// Montant en USD, milliers séparés par des espaces, décimales après une virgule
private fun usd(v: Double): String {
    // The sign is kept apart and the rest of the work uses the absolute value, so digit grouping
    // and padding never see a minus sign.
    val neg = v < 0
    // Rounds to whole cents before splitting, so a value like 0.005 becomes 1 cent. For example,
    // -1234567.891 becomes 123456789 cents, giving whole = 1234567 and frac = "89".
    val cents = kotlin.math.round(abs(v) * 100).toLong()
    val whole = cents / 100
    // Zero-padding keeps two decimals, so 5 cents prints as "05" and not "5".
    val frac = (cents % 100).toString().padStart(2, '0')
    val s = whole.toString()
    val grouped = buildString {
        // A space goes before each digit whose distance from the end is a multiple of three. With
        // s = "1234567" (length 7), that is index 1 (6 left) and index 4 (3 left), giving "1 234
        // 567". The first digit never gets one because of the i > 0 test.
        s.forEachIndexed { i, c ->
            if (i > 0 && (s.length - i) % 3 == 0) append(' ')
            append(c)
        }
    }
    // Completes the example: -1234567.891 renders as "-1 234 567,89 USD", with a comma before the
    // cents and the currency after the number.
    return (if (neg) "-" else "") + "$grouped,$frac USD"
}

private fun fmtDate(raw: String): String {
    // Blank or whitespace-only input shows an em dash, so empty dates never leave a gap in a card.
    if (raw.isBlank()) return "—"
    // Only the first ten characters are used, so a timestamp with a time part is cut down to its
    // year-month-day prefix before splitting.
    val parts = raw.take(10).split("-")
    // Reverses the three dash-separated pieces into day/month/year order. The pieces are not
    // checked to be numeric; any three-part prefix is reordered.
    if (parts.size == 3) return "${parts[2]}/${parts[1]}/${parts[0]}"
    // If the prefix does not split into exactly three pieces, the original string is shown
    // unchanged, time part included.
    return raw
}

/**
 * Thin entry point that hands the same back callback to StudentFinanceScreen and adds nothing of
 * its own.
 */
@Composable
fun PortalFinancesScreen(onBack: () -> Unit) {
    // Vue Finances dédiée
    StudentFinanceScreen(onBack)
}

@Composable
fun PortalEvaluationsScreen(onBack: () -> Unit) {
    // Forwards straight to StudentGradesScreen; back navigation is handled there.
    StudentGradesScreen(onBack)
}

private fun fmtNum(v: Double): String {
    val r = kotlin.math.round(v * 100) / 100.0
    return if (r % 1.0 == 0.0) r.toLong().toString() else r.toString()
}

/**
 * Lists announcements as cards that expand one at a time. A tap on a card toggles between its
 * two-line preview and its full content. Unlike the other portal screens, it takes no child
 * selector and no refresh tick, and it loads once.
 */
@Composable
fun PortalAnnoncesScreen(onBack: () -> Unit) {
    val koin = org.koin.compose.getKoin()
    // The client is pulled from Koin's root scope once and kept across recompositions by remember.
    val api = remember { koin.scopeRegistry.rootScope.get<EduApiClient>() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Starts as true, so the spinner shows on the first frame, before the effect has begun.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val annonces = remember { mutableStateOf<List<PortalAnnonce>>(emptyList()) }
    // Holds the id of the single open card, or null. Because only one id is stored, opening one
    // card closes any other.
    val expandedId = remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, so the request runs once each time this screen enters composition and not on
    // later recompositions. There is no retry path on this screen.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Both outcomes clear loading. A failure leaves the list empty and sets a user-facing
        // message built by userFacingMessage.
        api.portalAnnonces().onSuccess { annonces.value = it.annonces; loading.value = false }
            .onFailure { error.value = it.userFacingMessage(); loading.value = false }
    }

    com.dortarel.edumanage.ui.native_.NativePage(title = "Communiqués", onBack = onBack) {
        // The error notice is drawn above everything else, whatever the loading or list state.
        error.value?.let { com.dortarel.edumanage.ui.native_.NativeNotice(it, isError = true) }

        // The empty notice shows only once loading has finished. After a failed request the list
        // is still empty, so the error notice and this notice both appear.
        if (loading.value) com.dortarel.edumanage.ui.native_.NativeLoading()
        else if (annonces.value.isEmpty())
            com.dortarel.edumanage.ui.native_.NativeNotice("Aucun communiqué pour le moment.")

        // Runs even while loading; it draws nothing then, because the list starts out empty.
        annonces.value.forEach { a ->
            val prioColor = when (a.priority) {
                "urgent" -> com.dortarel.edumanage.ui.native_.NativePalette.pink
                "important" -> com.dortarel.edumanage.ui.native_.NativePalette.orange
                else -> com.dortarel.edumanage.ui.native_.NativePalette.blue
            }
            // Read once per card so the arrow icon and the body text agree on the open state.
            val isOpen = expandedId.value == a.id
            // A tap on the open card sets the id to null and collapses it. A tap on any other card
            // makes that card the only open one.
            com.dortarel.edumanage.ui.native_.NativeCard(
                accent = prioColor,
                onClick = { expandedId.value = if (expandedId.value == a.id) null else a.id },
            ) {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    // Pill-shaped badge in the priority colour that shows the category in small
                    // white bold text.
                    androidx.compose.foundation.layout.Box(
                        modifier = androidx.compose.ui.Modifier
                            .background(prioColor, androidx.compose.foundation.shape.RoundedCornerShape(50))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        androidx.compose.material3.Text(a.categorie,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                            fontSize = 11.sp, color = androidx.compose.ui.graphics.Color.White, letterSpacing = 0.5.sp)
                    }
                    // The weighted spacer takes all leftover width, pushing the date and arrow to
                    // the right edge of the row.
                    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.weight(1f))
                    // The publish date goes through fmtDate, so a blank value shows as an em dash.
                    androidx.compose.material3.Text(fmtDate(a.date),
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                    // The arrow points up when the card is open and down when closed. It is
                    // decorative, so it has no content description.
                    androidx.compose.material3.Icon(
                        if (isOpen) androidx.compose.material.icons.Icons.Filled.KeyboardArrowUp
                        else androidx.compose.material.icons.Icons.Filled.KeyboardArrowDown,
                        contentDescription = null,
                        tint = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft,
                        modifier = androidx.compose.ui.Modifier.padding(start = 4.dp).size(18.dp),
                    )
                }
                // The title is always shown, whether the card is open or closed.
                androidx.compose.material3.Text(a.title,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                    fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textLg,
                    color = com.dortarel.edumanage.ui.native_.NativePalette.ink,
                    lineHeight = 22.sp, modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
                // An open card shows the full content at the medium text size. A closed card shows
                // the preview, capped at two lines.
                if (isOpen) {
                    androidx.compose.material3.Text(a.content,
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textMd,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.ink,
                        lineHeight = 21.sp, modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
                } else {
                    androidx.compose.material3.Text(a.content,
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft,
                        maxLines = 2, lineHeight = 18.sp)
                }
            }
        }
    }
}

/**
 * Shows the exam badges for the current student, or for the selected child when the user is a
 * parent. A colour and label come from each badge's state. There is a child selector when the
 * response lists more than one child.
 */
@Composable
fun PortalExamenScreen(onBack: () -> Unit) {
    val koin = org.koin.compose.getKoin()
    val api = remember { koin.scopeRegistry.rootScope.get<EduApiClient>() }
    val session = remember { koin.scopeRegistry.rootScope.get<com.dortarel.edumanage.data.prefs.AppPreferences>() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Local helper shared by the effect and the retry button. It sets loading and clears any old
    // error before the request, so a retry hides the previous message. Old data is kept until the
    // new response replaces it.
    fun load(
        loading: androidx.compose.runtime.MutableState<Boolean>,
        error: androidx.compose.runtime.MutableState<String?>,
        data: androidx.compose.runtime.MutableState<com.dortarel.edumanage.data.network.PortalExamenResponse?>,
        selected: String,
    ) {
        loading.value = true
        error.value = null
        // The request runs in the screen's remembered coroutine scope, not in the calling effect's
        // scope. It lives as long as this screen stays in composition.
        scope.launch {
            // Success stores the whole response and failure stores a message; both end loading. On
            // failure, data keeps its previous value, if there was one.
            api.portalExamen(selected).onSuccess { data.value = it; loading.value = false }
                .onFailure { error.value = it.userFacingMessage(); loading.value = false }
        }
    }

    val loading = remember { androidx.compose.runtime.mutableStateOf(true) }
    val error = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val data = remember { androidx.compose.runtime.mutableStateOf<com.dortarel.edumanage.data.network.PortalExamenResponse?>(null) }
    // Parents start from the child saved in preferences, or an empty string if none is saved. Any
    // other role always sends an empty string.
    val selected = remember { androidx.compose.runtime.mutableStateOf(
        if (session.userRole == "parent") session.selectedChildMatricule ?: "" else "") }
    // Key for the load effect: each new value of this tick runs the request again for the current
    // child.
    val refresh = com.dortarel.edumanage.ui.native_.appRefreshTick()

    // Restarts whenever the selected matricule or the refresh tick changes, so picking a child
    // reloads the data.
    androidx.compose.runtime.LaunchedEffect(selected.value, refresh) {
        load(loading, error, data, selected.value)
    }

    // Taken once per composition so that every branch below reads the same response.
    val d = data.value
    com.dortarel.edumanage.ui.native_.NativePage(title = "Mon macaron d'examen", onBack = onBack) {
        // The child switcher appears only when the response lists two or more children. With zero
        // or one child, there is nothing to switch.
        if (d != null && d.children.size > 1) {
            com.dortarel.edumanage.ui.native_.NativeTitle("Changer d'enfant")
            // A tap sets the local selection, which restarts the effect. For parents it also saves
            // the choice to preferences, where the invoice and report card screens read their
            // starting child.
            d.children.forEach { c ->
                com.dortarel.edumanage.ui.native_.NativeCard(onClick = {
                    selected.value = c.matricule
                    if (session.userRole == "parent") session.selectedChildMatricule = c.matricule
                }) {
                    androidx.compose.material3.Text(c.nomComplet,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textMd,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.ink)
                }
            }
        }

        // The retry button calls load directly with the current selection, without waiting for the
        // effect keys to change.
        error.value?.let { com.dortarel.edumanage.ui.native_.NativeNotice(it, isError = true,
            onRetry = { load(loading, error, data, selected.value) }) }
        // While loading, only the spinner shows. After that, badges show only if the module is
        // reported ready. Every other case, including a failed first load with no data, shows the
        // "not configured" notice.
        if (loading.value) com.dortarel.edumanage.ui.native_.NativeLoading()
        else if (d != null && d.moduleReady) {
            // A ready module with an empty list shows a "none assigned" notice, not the "not
            // configured" one.
            if (d.macarons.isEmpty()) {
                com.dortarel.edumanage.ui.native_.NativeNotice("Aucun macaron ne vous a été attribué pour le moment.")
            } else {
                // Known states map to a fixed colour and French label. Any other state uses blue
                // and shows the server's own statut text.
                d.macarons.forEach { m ->
                    val (color, statutLabel) = when (m.etat) {
                        "valide" -> com.dortarel.edumanage.ui.native_.NativePalette.green to "Valide"
                        "expire" -> com.dortarel.edumanage.ui.native_.NativePalette.orange to "Expiré"
                        "annule" -> com.dortarel.edumanage.ui.native_.NativePalette.pink to "Annulé"
                        else -> com.dortarel.edumanage.ui.native_.NativePalette.blue to m.statut
                    }
                    // The card accent takes the state colour, matching the status pill drawn below
                    // it.
                    com.dortarel.edumanage.ui.native_.NativeCard(accent = color) {
                        androidx.compose.material3.Text(m.examenNom,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textLg,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.ink)
                        androidx.compose.material3.Text(m.mention,
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft,
                            modifier = androidx.compose.ui.Modifier.padding(top = 2.dp))
                        androidx.compose.foundation.layout.Row(
                            modifier = androidx.compose.ui.Modifier.padding(top = 8.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            // The status pill reuses the state colour for its text and a faint
                            // 15%-alpha copy of it for its rounded background.
                            androidx.compose.material3.Text(statutLabel,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                                fontSize = 11.sp, color = color,
                                modifier = androidx.compose.ui.Modifier
                                    .background(color.copy(alpha = 0.15f),
                                        androidx.compose.foundation.shape.RoundedCornerShape(50))
                                    .padding(horizontal = 8.dp, vertical = 3.dp))
                            // The issue date follows the pill after a bullet separator, formatted
                            // by fmtDate.
                            androidx.compose.material3.Text("  •  " + fmtDate(m.dateEmission),
                                fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                                color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft)
                        }
                        androidx.compose.material3.Text("Numéro : ${m.numero}",
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft,
                            modifier = androidx.compose.ui.Modifier.padding(top = 4.dp))
                    }
                }
            }
        } else {
            com.dortarel.edumanage.ui.native_.NativeNotice("Le module macarons n'est pas encore configuré.")
        }
    }
}

/**
 * Shows the invoices and payment receipts for the current student or selected child. It uses the
 * same load, selector, retry and refresh flow as the exam badge screen.
 */
@Composable
fun PortalFacturesScreen(onBack: () -> Unit) {
    val koin = org.koin.compose.getKoin()
    val api = remember { koin.scopeRegistry.rootScope.get<EduApiClient>() }
    val session = remember { koin.scopeRegistry.rootScope.get<com.dortarel.edumanage.data.prefs.AppPreferences>() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Same contract as the exam badge loader: it resets loading and error first, keeps old data
    // until replaced, and launches in the screen's scope.
    fun load(
        loading: androidx.compose.runtime.MutableState<Boolean>,
        error: androidx.compose.runtime.MutableState<String?>,
        data: androidx.compose.runtime.MutableState<com.dortarel.edumanage.data.network.PortalFacturesResponse?>,
        selected: String,
    ) {
        loading.value = true
        error.value = null
        scope.launch {
            api.portalFactures(selected).onSuccess { data.value = it; loading.value = false }
                .onFailure { error.value = it.userFacingMessage(); loading.value = false }
        }
    }

    val loading = remember { androidx.compose.runtime.mutableStateOf(true) }
    val error = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val data = remember { androidx.compose.runtime.mutableStateOf<com.dortarel.edumanage.data.network.PortalFacturesResponse?>(null) }
    // Parents start from the saved child or an empty string; other roles always send an empty
    // string.
    val selected = remember { androidx.compose.runtime.mutableStateOf(
        if (session.userRole == "parent") session.selectedChildMatricule ?: "" else "") }
    val refresh = com.dortarel.edumanage.ui.native_.appRefreshTick()

    // Reloads when the selected child or the refresh tick changes.
    androidx.compose.runtime.LaunchedEffect(selected.value, refresh) {
        load(loading, error, data, selected.value)
    }

    val d = data.value
    com.dortarel.edumanage.ui.native_.NativePage(title = "Factures & reçus", onBack = onBack) {
        // The child switcher appears only with two or more children. A parent's pick is saved to
        // preferences as well as the local state.
        if (d != null && d.children.size > 1) {
            com.dortarel.edumanage.ui.native_.NativeTitle("Changer d'enfant")
            d.children.forEach { c ->
                com.dortarel.edumanage.ui.native_.NativeCard(onClick = {
                    selected.value = c.matricule
                    if (session.userRole == "parent") session.selectedChildMatricule = c.matricule
                }) {
                    androidx.compose.material3.Text(c.nomComplet,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textMd,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.ink)
                }
            }
        }

        // Retry re-runs the request for the current selection immediately.
        error.value?.let { com.dortarel.edumanage.ui.native_.NativeNotice(it, isError = true,
            onRetry = { load(loading, error, data, selected.value) }) }
        // Lists appear only when the response reports a student. A missing student, or no data
        // after a failure, falls through to the "select a student" notice.
        if (loading.value) com.dortarel.edumanage.ui.native_.NativeLoading()
        else if (d != null && d.hasStudent) {
            // The section header carries the invoice count as its badge text, so an empty list
            // shows "0" next to the "Aucune facture." notice.
            com.dortarel.edumanage.ui.native_.NativeTitle("Mes factures", d.factures.size.toString())
            if (d.factures.isEmpty()) com.dortarel.edumanage.ui.native_.NativeNotice("Aucune facture.")
            d.factures.forEach { f ->
                val c = if (f.reste > 0) com.dortarel.edumanage.ui.native_.NativePalette.orange
                        else com.dortarel.edumanage.ui.native_.NativePalette.green
                com.dortarel.edumanage.ui.native_.NativeCard {
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        androidx.compose.material3.Text(f.numero,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textMd,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.ink,
                            modifier = androidx.compose.ui.Modifier.weight(1f))
                        // Shows "Reste" with the formatted remainder only when it is above zero;
                        // otherwise it shows "Payé", with no amount.
                        androidx.compose.material3.Text(if (f.reste > 0) "Reste ${usd(f.reste)}" else "Payé",
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm, color = c)
                    }
                    // The reason is appended after a bullet only when it is not blank, so an
                    // invoice without one shows just its date.
                    androidx.compose.material3.Text(
                        fmtDate(f.date) + (if (f.motif.isNotBlank()) " • " + f.motif else ""),
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft,
                        modifier = androidx.compose.ui.Modifier.padding(top = 2.dp))
                    // Amount, paid and balance are each formatted separately by usd. The balance
                    // comes from the server's solde field, not from the remainder used for the
                    // colour above.
                    androidx.compose.material3.Text(
                        "Montant : ${usd(f.montant)} · Payé : ${usd(f.paye)} · Solde : ${usd(f.solde)}",
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.ink,
                        modifier = androidx.compose.ui.Modifier.padding(top = 4.dp))
                }
            }

            // The payment history header shows the receipt count. Receipts are listed
            // independently of the invoices above.
            com.dortarel.edumanage.ui.native_.NativeTitle("Historique des paiements",
                d.recus.size.toString())
            if (d.recus.isEmpty()) com.dortarel.edumanage.ui.native_.NativeNotice("Aucun paiement enregistré.")
            d.recus.forEach { r ->
                com.dortarel.edumanage.ui.native_.NativeCard {
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        androidx.compose.material3.Text(r.reference,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textMd,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.ink,
                            modifier = androidx.compose.ui.Modifier.weight(1f))
                        // Receipt amounts are always shown in green, whatever their value.
                        androidx.compose.material3.Text(usd(r.montant),
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textMd,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.green)
                    }
                    androidx.compose.material3.Text(fmtDate(r.date),
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft,
                        modifier = androidx.compose.ui.Modifier.padding(top = 2.dp))
                }
            }
        } else {
            // Reached when the response has no student or there is no data yet after loading.
            com.dortarel.edumanage.ui.native_.NativeNotice("Sélectionnez un élève.")
        }
    }
}

/**
 * Shows the report card entries for the current student or selected child, using the same load,
 * selector, retry and refresh flow as the other portal screens. Access to the list depends on the
 * allowed flag.
 */
@Composable
fun PortalBulletinsScreen(onBack: () -> Unit) {
    val koin = org.koin.compose.getKoin()
    val api = remember { koin.scopeRegistry.rootScope.get<EduApiClient>() }
    val session = remember { koin.scopeRegistry.rootScope.get<com.dortarel.edumanage.data.prefs.AppPreferences>() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Same loader contract: it resets loading and error before the request, keeps old data until
    // replaced, and ends loading on either outcome.
    fun load(
        loading: androidx.compose.runtime.MutableState<Boolean>,
        error: androidx.compose.runtime.MutableState<String?>,
        data: androidx.compose.runtime.MutableState<com.dortarel.edumanage.data.network.PortalBulletinsResponse?>,
        selected: String,
    ) {
        loading.value = true
        error.value = null
        scope.launch {
            api.portalBulletins(selected).onSuccess { data.value = it; loading.value = false }
                .onFailure { error.value = it.userFacingMessage(); loading.value = false }
        }
    }

    val loading = remember { androidx.compose.runtime.mutableStateOf(true) }
    val error = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val data = remember { androidx.compose.runtime.mutableStateOf<com.dortarel.edumanage.data.network.PortalBulletinsResponse?>(null) }
    // Parents start from the saved child or an empty string; other roles always send an empty
    // string.
    val selected = remember { androidx.compose.runtime.mutableStateOf(
        if (session.userRole == "parent") session.selectedChildMatricule ?: "" else "") }
    val refresh = com.dortarel.edumanage.ui.native_.appRefreshTick()

    // Reloads whenever the selected child or the refresh tick changes.
    androidx.compose.runtime.LaunchedEffect(selected.value, refresh) {
        load(loading, error, data, selected.value)
    }

    val d = data.value
    com.dortarel.edumanage.ui.native_.NativePage(title = "Mes bulletins", onBack = onBack) {
        // The switcher needs at least two children. A parent's pick is saved to preferences for
        // the other screens too.
        if (d != null && d.children.size > 1) {
            com.dortarel.edumanage.ui.native_.NativeTitle("Changer d'enfant")
            d.children.forEach { c ->
                com.dortarel.edumanage.ui.native_.NativeCard(onClick = {
                    selected.value = c.matricule
                    if (session.userRole == "parent") session.selectedChildMatricule = c.matricule
                }) {
                    androidx.compose.material3.Text(c.nomComplet,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                        fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textMd,
                        color = com.dortarel.edumanage.ui.native_.NativePalette.ink)
                }
            }
        }

        // Retry calls the loader directly with the current selection.
        error.value?.let { com.dortarel.edumanage.ui.native_.NativeNotice(it, isError = true,
            onRetry = { load(loading, error, data, selected.value) }) }
        // While loading, only the spinner shows. Content needs data with a student; anything else
        // shows the "select a student" notice.
        if (loading.value) com.dortarel.edumanage.ui.native_.NativeLoading()
        else if (d != null && d.hasStudent) {
            // When access is denied, only the server's access message shows, or a default one if
            // it is blank. The list is hidden entirely.
            if (!d.allowed) com.dortarel.edumanage.ui.native_.NativeNotice(
                d.accessMessage.ifBlank { "Accès aux bulletins non disponible." })
            else {
                // When allowed, the server note is shown first, with a default about collecting
                // the official report card if the note is blank.
                com.dortarel.edumanage.ui.native_.NativeNotice(
                    d.note.ifBlank { "Bulletin officiel : à retirer au secrétariat." })
                // The header reports how many entries the server returned.
                com.dortarel.edumanage.ui.native_.NativeTitle("Inscriptions", d.bulletins.size.toString())
                if (d.bulletins.isEmpty()) com.dortarel.edumanage.ui.native_.NativeNotice("Aucun bulletin disponible.")
                d.bulletins.forEach { b ->
                    com.dortarel.edumanage.ui.native_.NativeCard {
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            // Each entry is titled by school year, with its term in parentheses.
                            androidx.compose.material3.Text(b.annee + " (" + b.sem + ")",
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                                fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textLg,
                                color = com.dortarel.edumanage.ui.native_.NativePalette.ink,
                                modifier = androidx.compose.ui.Modifier.weight(1f))
                            // A green check marks an entry whose environment is configured.
                            // Otherwise an orange "BIENTÔT" pill shows.
                            if (b.environmentConfigured) com.dortarel.edumanage.ui.native_.NativePill("✓", com.dortarel.edumanage.ui.native_.NativePalette.green)
                            else com.dortarel.edumanage.ui.native_.NativePill("BIENTÔT", com.dortarel.edumanage.ui.native_.NativePalette.orange)
                        }
                        androidx.compose.material3.Text("${b.classe} • ${b.salle}",
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft)
                        // Both counts are shown as the server sends them; the "(s)" suffix avoids
                        // choosing singular or plural.
                        androidx.compose.material3.Text(
                            "${b.nbEvals} évaluation(s) • ${b.nbPublies} note(s) publiée(s)",
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.inkSoft)
                        // The extra orange line appears only when the entry requires payment
                        // first.
                        if (b.notePayante) androidx.compose.material3.Text("Nécessite un paiement préalable",
                            fontSize = com.dortarel.edumanage.ui.native_.NativePalette.textSm,
                            color = com.dortarel.edumanage.ui.native_.NativePalette.orange)
                    }
                }
            }
        } else {
            com.dortarel.edumanage.ui.native_.NativeNotice("Sélectionnez un élève.")
        }
    }
}
@Composable
fun PortalFamilleScreen(onBack: () -> Unit) {
    // Delegates entirely to FamilyCodeScreen, passing the back callback through.
    FamilyCodeScreen(onBack)
}
