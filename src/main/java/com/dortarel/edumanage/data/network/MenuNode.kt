/*
 * Models one node of a serializable menu tree whose children nest recursively.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that lacks a field still decodes.
 */
@Serializable
data class MenuNode(
    val key: String = "",
    val label: String = "",
    val icon: String = "",
    val url: String? = null,
    val children: List<MenuNode> = emptyList()
)
