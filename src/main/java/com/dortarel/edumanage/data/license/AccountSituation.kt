package com.dortarel.edumanage.data.license

/**
 * L'état de compte traduit pour un humain.
 */
data class AccountSituation(
    val tone: AccountTone,
    /** Étiquette courte de pastille. */
    val pill: String,
    val title: String,
    val lead: String,
    val showSafe: Boolean,
    val stepsTitle: String?,
    val steps: List<AccountStep>,
    val dateLabel: String?,
    val date: String,
    /** Un paiement est proposé. */
    val payable: Boolean,
    /** Message réduit, sans paiement proposé. */
    val discreet: Boolean = false,
)
