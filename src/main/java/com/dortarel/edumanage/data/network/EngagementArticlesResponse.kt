/*
 * Decoded engagement reply: a success flag plus category and article lists, each falling back to
 * false or empty when missing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EngagementArticlesResponse(
    val success: Boolean = false,
    val categories: List<EngagementCategoryDto> = emptyList(),
    val articles: List<EngagementArticleDto> = emptyList(),
)
