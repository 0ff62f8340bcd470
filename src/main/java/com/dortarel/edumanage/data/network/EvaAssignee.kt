package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An assignee with its level and team name. */
@Serializable
data class EvaAssignee(
    val id: Int = 0,
    val name: String = "",
    val level: String = "evaluator",
    @SerialName("team_name") val teamName: String = ""
)
