/*
 * Holds one row's id, name, text and a nullable saved number.
 */
package com.dortarel.edumanage.ui.screens.evaluator

data class AssistantEntry(
    val id: Int,
    val name: String,
    val text: String,
    val saved: Double?,
)
