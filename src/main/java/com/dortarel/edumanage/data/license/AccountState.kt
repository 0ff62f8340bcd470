/*
 * Turns an AccessBlock and today's date into the AccountSituation shown for the account: tone,
 * French texts, steps, date and whether payment is offered. accountSituation tests its cases in a
 * fixed order and returns on the first match: inactive licence, pause, revocation, app-only block,
 * lapsed period, level 3 or more, then an upcoming renewal. Expiry strings are read by
 * parseAccountDate, written out by frLongDate with MOIS, and captioned by dateLabel.
 * discreetSituation gives a reduced message with no payment, and safePaymentUrl filters the
 * payment link.
 */
package com.dortarel.edumanage.data.license

import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

/**
 * Indexed from zero, so frLongDate reads month n at n - 1.
 */
private val MOIS = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/**
 * Shared by every payable case of accountSituation.
 */
private val PAY_STEPS = listOf(
    AccountStep("Réglez l’abonnement", "Mobile Money (M-Pesa, Airtel, Orange) ou carte bancaire, sur une page de paiement sécurisée."),
    AccountStep("Confirmation automatique", "Le paiement est confirmé par l’opérateur, sans démarche de votre part."),
    AccountStep("Accès rétabli", "En quelques instants, pour tous les utilisateurs, sans reconnexion ni réinstallation."),
)

/**
 * Used only for the paused status.
 */
private val RESUME_STEPS = listOf(
    AccountStep("Reprenez l’abonnement", "Le responsable de l’établissement choisit « Reprendre mon abonnement » dans l’état du compte."),
    AccountStep("Réglez le premier mois", "S’il ne reste pas de temps payé : Mobile Money ou carte, paiement sécurisé."),
    AccountStep("Tout redémarre", "Site, applications et comptes rouvrent automatiquement, avec toutes vos données."),
)

/** Vrai pour les rôles élève, parent ou tuteur. */
fun isFamilyRole(role: String?): Boolean =
    role?.trim()?.lowercase() in setOf("student", "parent", "eleve", "élève", "tuteur")

/**
 * No steps, no date caption and a dash as date; payable is false.
 */
fun discreetSituation() = AccountSituation(
    tone = AccountTone.PAUSE,
    pill = "Momentanément indisponible",
    title = "Votre espace est momentanément indisponible",
    lead = "L’établissement prépare la remise en service de son espace numérique. Vous n’avez rien à faire : l’application se rouvrira d’elle-même dès qu’il sera de nouveau accessible.",
    showSafe = true,
    stepsTitle = null,
    steps = emptyList(),
    dateLabel = null,
    date = "—",
    payable = false,
    discreet = true,
)

/**
 * Lit les dix premiers caractères comme une date AAAA-MM-JJ ; null sinon.
 */
fun parseAccountDate(raw: String?): LocalDate? {
    // Null gives null; a timestamp with a time part is cut to its date part.
    val day = raw?.trim()?.take(10) ?: return null
    // Shorter text cannot be a full date, so it is refused before parsing.
    if (day.length != 10) return null
    // An impossible date makes parse throw; runCatching turns that into null.
    return runCatching { LocalDate.parse(day) }.getOrNull()
}

/**
 * Unreadable or null input gives a dash.
 */
fun frLongDate(raw: String?): String {
    val date = parseAccountDate(raw) ?: return "—"
    // The day is not zero-padded.
    return "${date.dayOfMonth} ${MOIS[date.monthNumber - 1]} ${date.year}"
}

/**
 * Traduit un AccessBlock en situation claire.
 */
fun accountSituation(block: AccessBlock, today: LocalDate): AccountSituation {
    // Case and surrounding spaces are ignored in every status test below.
    val status = block.status.trim().lowercase()
    val expires = parseAccountDate(block.expiresAt)
    // Zero on the expiry day, negative after it; null when the date is unreadable, which no later
    // test counts as lapsed.
    val daysLeft = expires?.let { today.daysUntil(it) }
    // Needs both the licence flag and a status other than no_license; tested first, so an
    // unlicensed block never reaches the payment cases.
    val active = block.hasLicense && status != "no_license"
    val date = frLongDate(block.expiresAt)

    if (!active) {
        return AccountSituation(
            tone = AccountTone.OFF,
            pill = "Non activé",
            title = "Ce logiciel n’est pas encore activé",
            lead = "La clé de licence reçue lors de la souscription doit être saisie par l’administration pour ouvrir l’accès à votre établissement.",
            showSafe = false, stepsTitle = null, steps = emptyList(),
            dateLabel = null, date = date, payable = false,
        )
    }
    // Tested before the date, so a paused account is never shown as due even after its period
    // ends.
    if (status == "paused") {
        return AccountSituation(
            tone = AccountTone.PAUSE,
            pill = "Abonnement en pause",
            title = "Votre abonnement est en pause",
            lead = "Comme demandé, l’établissement est en pause : site public, applications et comptes. Toutes vos données sont conservées, prêtes pour votre retour.",
            showSafe = true,
            stepsTitle = "Reprendre en trois étapes",
            steps = RESUME_STEPS,
            dateLabel = dateLabel(expires, daysLeft, forPause = true),
            date = date, payable = false,
        )
    }
    // No steps and no payment, whatever the date or level.
    if (status == "revoked") {
        return AccountSituation(
            tone = AccountTone.STOP,
            pill = "Licence désactivée",
            title = "Cette licence a été désactivée",
            lead = "L’accès a été fermé par votre fournisseur. Vos données sont conservées ; contactez le service client pour en connaître la raison et rétablir le service.",
            showSafe = true, stepsTitle = null, steps = emptyList(),
            dateLabel = dateLabel(expires, daysLeft), date = date, payable = false,
        )
    }

    // Seule l'application est bloquée ; le logiciel web reste accessible.
    if (block.mobileBlocked && block.level < 2) {
        // Takes its date from mobileExpiresAt; this runs before the lapsed test, so with level
        // below 2 the app message wins even if the main period has ended.
        val mobile = parseAccountDate(block.mobileExpiresAt)
        val mobileDays = mobile?.let { today.daysUntil(it) }
        return AccountSituation(
            tone = AccountTone.DUE,
            pill = "Application à renouveler",
            title = "L’abonnement de l’application est à renouveler",
            lead = "Le logiciel web de l’établissement reste accessible. L’application rouvre automatiquement dès la confirmation du règlement de son abonnement.",
            showSafe = true,
            stepsTitle = "Rétablir l’accès en trois étapes",
            steps = PAY_STEPS,
            dateLabel = if (mobile != null) {
                // mobileDays is set whenever mobile is, so the assertion holds.
                if (mobileDays!! < 0) "Échu le" else "Payé jusqu’au"
            } else null,
            date = frLongDate(block.mobileExpiresAt),
            payable = true,
        )
    }

    // A missing date falls through to the level test.
    if (daysLeft != null && daysLeft < 0) {
        return AccountSituation(
            tone = AccountTone.DUE,
            pill = "Abonnement échu",
            title = "Votre abonnement est arrivé à échéance",
            lead = "La période payée s’est terminée le $date. Renouvelez votre abonnement : l’accès revient automatiquement dès la confirmation du paiement.",
            showSafe = true,
            stepsTitle = "Rétablir l’accès en trois étapes",
            steps = PAY_STEPS,
            dateLabel = dateLabel(expires, daysLeft), date = date, payable = true,
        )
    }
    // The lead text depends on whether the status is suspended.
    if (block.level >= 3) {
        return AccountSituation(
            tone = AccountTone.DUE,
            pill = "Accès suspendu",
            title = "L’accès est momentanément suspendu",
            lead = if (status == "suspended")
                "Un règlement est en attente sur votre abonnement. Dès qu’il est confirmé, l’accès est rétabli automatiquement."
            else
                "La licence n’a pas pu être confirmée par le serveur. Une vérification suffit souvent à rétablir l’accès.",
            showSafe = true,
            stepsTitle = "Rétablir l’accès en trois étapes",
            steps = PAY_STEPS,
            dateLabel = dateLabel(expires, daysLeft), date = date, payable = true,
        )
    }
    // Negative counts returned earlier; a null count shows as 0, and 5 days left gives "Il reste 5
    // jour(s)".
    return AccountSituation(
        tone = AccountTone.DUE,
        pill = "Abonnement à renouveler",
        title = "Votre abonnement arrive à échéance",
        lead = "Il reste ${(daysLeft ?: 0).coerceAtLeast(0)} jour(s). En attendant le renouvellement, l’application est en pause ; le logiciel web reste consultable, sans modification.",
        showSafe = true,
        stepsTitle = "Rétablir l’accès en trois étapes",
        steps = PAY_STEPS,
        dateLabel = dateLabel(expires, daysLeft), date = date, payable = true,
    )
}

/**
 * Null without a readable date; a pause has its own caption; otherwise a negative count picks the
 * past-due caption.
 */
private fun dateLabel(date: LocalDate?, daysLeft: Int?, forPause: Boolean = false): String? {
    if (date == null) return null
    // Pause ignores the day count.
    if (forPause) return "Fin de la période payée"
    return if (daysLeft != null && daysLeft < 0) "Échu le" else "Payé jusqu’au"
}

/**
 * Renvoie le lien de paiement tel quel seulement s'il est en https sur le
 * domaine de paiement attendu ; null sinon.
 */
fun safePaymentUrl(raw: String?): String? {
    // Null input becomes empty and fails the scheme test.
    val url = raw?.trim().orEmpty()
    val host = url.removePrefix("https://")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .lowercase()
    return url.takeIf {
        it.startsWith("https://", ignoreCase = true) && host == "payments.example"
    }
}
