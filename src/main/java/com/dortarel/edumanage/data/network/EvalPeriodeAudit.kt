/*
 * Immutable record of one audit entry: period, action, scope, user, and creation time kept as a
 * string.
 */
package com.dortarel.edumanage.data.network

data class EvalPeriodeAudit(
    val periode:   String,
    val action:    String,
    val scope:     String,
    val username:  String,
    val createdAt: String
)
