/*
 * Holds one room's courses and pupils, decoded from JSON; keys that are absent become empty
 * values.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaClassDetail(
    val room: String = "",
    val courses: List<EvaCourseProgress> = emptyList(),
    val students: List<EvaPupil> = emptyList(),
)
