/*
 * Immutable snapshot of account and license state that a screen renders, with an optional check
 * result paired with its tone.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.license.AccessBlock
import com.dortarel.edumanage.data.license.AccountSituation

data class AccountView(
    val block: AccessBlock,
    val situation: AccountSituation,
    val schoolName: String,
    val isAdmin: Boolean,
    val isCentral: Boolean,
    val payUrl: String?,
    val maskedKey: String,
    val lastCheck: String,
    val checking: Boolean = false,
    val result: Pair<String, CheckTone>? = null,
)
