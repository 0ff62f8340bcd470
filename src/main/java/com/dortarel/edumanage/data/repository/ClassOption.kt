/*
 * Pairs a class code with a label; data-class equality compares both fields.
 */
package com.dortarel.edumanage.data.repository

data class ClassOption(
    val code: String,
    val label: String
)
