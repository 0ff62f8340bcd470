package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Membres renvoyés par une recherche dans la bibliothèque. */
@Serializable
data class LibrarySearchMemberList(
    val rows: List<LibrarySearchMember> = emptyList()
)
