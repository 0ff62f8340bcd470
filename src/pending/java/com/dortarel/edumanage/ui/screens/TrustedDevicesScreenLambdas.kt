/*
 * Defines two RowScope composable lambdas as top-level values for slots that take row content.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dortarel.edumanage.ui.theme.EduColors

internal val lambda942434822: @Composable RowScope.() -> Unit = {
    Text(
        text = "Confirmer",
        color = EduColors.red,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Holds the lambda returned by trustedDevicesScreenLambda1(), which is called once when this
 * file's values are first initialized.
 */
internal val lambda39514244: @Composable RowScope.() -> Unit = trustedDevicesScreenLambda1()
