package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Entries naming only a table are download-only and keyed by "id"; fields absent from decoded data
 * take these defaults.
 */
@Serializable
data class SyncEntityDef(
    /** Table name for this entity. */
    val name: String,

    /** Whether the app should pull (download) this entity during a sync cycle. */
    val pull: Boolean = true,

    /** Whether the app should push (upload) this entity during a sync cycle. */
    val push: Boolean = false,

    /**
     * The column that uniquely identifies each row in this table.
     * Example: "id"
     */
    val idField: String = "id",

    /**
     * Explicit column list to include when pushing records for this entity.
     * Empty by default.
     */
    val columns: List<String> = emptyList(),
)
