/*
 * Describes a listed person; initials default to empty and the click action does nothing.
 */
package com.dortarel.edumanage.ui.native_

data class NativePerson(
    val name: String,
    val detail: String,
    val initials: String = "",
    val onClick: () -> Unit = {},
)
