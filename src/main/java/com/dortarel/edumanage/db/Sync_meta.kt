/*
 * Immutable record pairing an entity name with two nullable values and a count.
 */
package com.dortarel.edumanage.db

/**
 * As a data class, equality, hashCode and copy use all four fields.
 */
data class Sync_meta(
    val entity: String,
    val last_sync: Long?,
    val last_server_update: String?,
    val nb_records: Long
)
