/*
 * Wraps the rows of a search response; a missing list decodes as empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibrarySearchItemList(
    val rows: List<LibrarySearchItem> = emptyList()
)
