/*
 * Holds a course, its score as text and a positive flag, set independently.
 */
package com.dortarel.edumanage.ui.native_

data class NativeGrade(
    val course: String,
    val score: String,
    val positive: Boolean
)
