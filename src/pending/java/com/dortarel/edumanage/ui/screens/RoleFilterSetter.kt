/*
 * Function object that, when invoked, writes its fixed role into the shared filter state through
 * setRoleFilter.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

private class RoleFilterSetter(private val role: String, private val roleFilter: MutableState<String>) : () -> Unit {
    override fun invoke() = setRoleFilter(roleFilter, role)
}
