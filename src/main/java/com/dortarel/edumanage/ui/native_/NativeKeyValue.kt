/*
 * A label and its value on one line, the value in bold and in its tint; the percentage format of
 * native figures; and the theme base whose secondary text colour tints figures without data.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
fun NativeKeyValue(label: String, value: String, valueTint: Color? = null) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(value, color = valueTint ?: NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** 62.345 with 1 decimal gives "62.3"; whole values drop the decimals ("70"). */
fun formatNativePercentValue(value: Double, decimals: Int): String {
    val text = String.format(java.util.Locale.ROOT, "%.${decimals}f", value)
    return if (decimals > 0) text.trimEnd('0').trimEnd('.') else text
}

fun nativeThemeBase(): EduColors = EduColors
