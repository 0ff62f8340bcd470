/*
 * Describes a school entry; year and logo default to empty, and enabled defaults to true.
 */
package com.dortarel.edumanage.ui.native_

data class NativeSchool(
    val id: String,
    val name: String,
    val location: String,
    val year: String = "",
    val enabled: Boolean = true,
    val logo: String = "",
)
