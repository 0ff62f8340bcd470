/*
 * Shows logout as an icon button in a row. A tap calls onLogout, and the icon content comes from
 * profileScreenLogoutIcon.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProfileScreenLogoutButton(onLogout: () -> Unit) {
    IconButton(onClick = onLogout, content = profileScreenLogoutIcon())
}
