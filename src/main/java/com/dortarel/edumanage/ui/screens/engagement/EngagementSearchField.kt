/*
 * Single-line search box bound to a caller-owned query state. Each edit is written straight back
 * to query, and the caller fills the placeholder and leading icon slots.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.EngagementSearchField(
    query: MutableState<String>,
    placeholder: @Composable () -> Unit,
    leadingIcon: @Composable () -> Unit
) {
    OutlinedTextField(
        query.value,
        { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}
