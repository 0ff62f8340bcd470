/*
 * Holds a serializable result with a success flag, photo, message and error text.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to false or empty strings.
 */
@Serializable
data class AvatarUploadResponse(
    val success: Boolean = false,
    val photo: String = "",
    val message: String = "",
    val error: String = ""
)
