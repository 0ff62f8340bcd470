/*
 * Draws a full-width rounded row as a lazy list item, and tapping it flips a boolean filter flag.
 * The icon and the label both read the same MutableState. A tap changes the value, and
 * recomposition then redraws both so they match the new state.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material.icons.rounded.FilterAltOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * The caller owns onlyMissing, and this item only reads and inverts it. Any other composable that
 * holds the same state sees each change and can filter its list to match.
 */
internal class ProgressRoomItem(private val onlyMissing: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Because clickable comes after clip and before padding, the whole rounded area responds
        // to taps, including the 12 dp inset, and the ripple stays inside the rounded corners.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NativePalette.surface)
                .clickable { onlyMissing.value = !onlyMissing.value }.padding(12.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // A true flag shows the filled filter icon and false shows the crossed-out one. The
            // null content description leaves the icon unlabelled for accessibility.
            Icon(
                if (onlyMissing.value) Icons.Rounded.FilterAlt else Icons.Rounded.FilterAltOff,
                null, tint = NativePalette.blue,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (onlyMissing.value) "Afficher seulement les élèves incomplets" else "Afficher toute la classe",
                color = NativePalette.text, fontSize = 13.sp,
            )
        }
    }
}
