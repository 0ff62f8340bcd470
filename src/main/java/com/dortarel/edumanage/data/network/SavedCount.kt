/*
 * Decodes a JSON object's saved count, which is zero when the key is absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
internal data class SavedCount(val saved: Int = 0)
