/*
 * Draws a status pill: an 8 dp dot tinted with the tone colour, a 6 dp gap, then the situation's
 * pill text in semi-bold ink. It emits these as siblings with no row of its own, so their
 * arrangement depends on the layout that calls it.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.license.AccountSituation

/** Petite pastille portant la teinte et le libellé de la situation. */
@Composable
internal fun AccountStatePill(colors: ToneColors, situation: AccountSituation) {
    // Clip comes before background so the fill takes the circle shape rather than a square.
    Box(
        modifier = Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(colors.tone)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        text = situation.pill,
        color = Ac.Ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}
