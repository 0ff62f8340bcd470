/*
 * Immutable record of an entity name, server_id and payload string, plus nullable annee and
 * updated_at.
 */
package com.dortarel.edumanage.db

data class App_entity(
    val entity: String,
    val server_id: String,
    val annee: String?,
    val payload: String,
    val updated_at: String?,
)
