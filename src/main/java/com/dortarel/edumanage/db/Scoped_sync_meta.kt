/*
 * Records, for one entity, an optional last_sync Long, last_server_update, nb_records and
 * context_key.
 */
package com.dortarel.edumanage.db

data class Scoped_sync_meta(
    val entity: String,
    val last_sync: Long?,
    val last_server_update: String?,
    val nb_records: Long,
    val context_key: String,
)
