/*
 * Pairs the children and announcement lists for decoding; a list missing from the JSON decodes as
 * empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalAnnoncesResponse(
    val children: List<PortalChild> = emptyList(),
    val annonces: List<PortalAnnonce> = emptyList()
)
