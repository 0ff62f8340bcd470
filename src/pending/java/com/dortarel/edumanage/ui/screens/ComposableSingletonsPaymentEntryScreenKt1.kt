/*
 * An outlined payments icon with a null content description, so accessibility services treat it as
 * decorative.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val `lambda$-1274761864`: @Composable () -> Unit =
    { Icon(imageVector = Icons.Outlined.Payments, contentDescription = null) }
