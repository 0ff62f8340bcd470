/*
 * Serializable holder of accounts and team references; either list decodes as empty when absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaAccounts(
    val accounts: List<EvaAccount> = emptyList(),
    val teams: List<EvaTeamRef> = emptyList(),
)
