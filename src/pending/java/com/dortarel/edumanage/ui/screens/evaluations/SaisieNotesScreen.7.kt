package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativePalette

@Composable
private fun Chip(s: String, z: Boolean, function: () -> Unit) {
    // Clip comes before background so the fill follows the rounded corners; clickable comes before
    // padding so the padded area also takes taps.
    Text(s, modifier = Modifier.clip(RoundedCornerShape(16.dp))
        .background(if (z) NativePalette.blue else NativePalette.field)
        .clickable(onClick = function)
        .padding(
            horizontal = 12.dp, vertical = 7.dp
        ),
        color = if (z) Color.White else NativePalette.text,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// Whole numbers print without decimals; others are rounded to two decimals.
fun fmtN(v: Double): String {
    // Ties round to even, and trailing zeros are dropped: 3.14159 gives "3.14", and 2.5 gives
    // "2.5", not "2.50". NaN fails the equality test and prints "NaN".
    return if (v == Math.floor(v)) v.toLong()
        .toString() else (Math.rint(
        v * 100
    ) / 100.0).toString()
}
