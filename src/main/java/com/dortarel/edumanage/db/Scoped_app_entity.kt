/*
 * Holds the same fields as App_entity, plus a non-null context_key string.
 */
package com.dortarel.edumanage.db

data class Scoped_app_entity(
    val entity: String,
    val server_id: String,
    val annee: String?,
    val payload: String,
    val updated_at: String?,
    val context_key: String,
)
