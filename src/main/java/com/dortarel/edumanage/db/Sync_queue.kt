/*
 * Holds one row of the sync_queue table, one field per column, nullable exactly where the column
 * accepts NULL.
 */
package com.dortarel.edumanage.db

data class Sync_queue(
    val id: Long,
    val operation: String,
    val entity: String,
    val local_id: String?,
    val server_id: String?,
    val payload: String,
    val tentatives: Long,
    val statut: String,
    val error_message: String?,
    val created_at: Long,
    val synced_at: Long?,
    val context_key: String,
    val label: String?,
    val natural_key: String?,
    val reason: String?,
    val server_values: String?,
)
