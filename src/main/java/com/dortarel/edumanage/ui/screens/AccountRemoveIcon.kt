/*
 * Shows the delete icon for one saved account, with a spoken label that names that account's user.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.prefs.SavedAccount
import com.dortarel.edumanage.ui.screens.login.AccessColors

// File: com/dortarel/edumanage/ui/screens/AccountRemoveIcon.kt
@Composable
internal fun AccountRemoveIcon(account: SavedAccount) {
    // The label puts in account.userName, so a screen reader says which account would be removed.
    // The icon has no click handler of its own.
    Icon(
        imageVector = Icons.Rounded.DeleteOutline,
        contentDescription = "Retirer ${account.userName} de cet appareil", tint = AccessColors.textSoft
    )
}
