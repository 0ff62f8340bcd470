/*
 * Draws one saved-account chip inside a lazy list item. The list calls the instance with each item
 * index, and a tap passes that account to onPick. accessRoleFor maps the stored role once per
 * chip, and that mapping supplies the colour for the gradient, border and avatar and the subtitle
 * text. While loading is true, taps are ignored.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.prefs.SavedAccount
import com.dortarel.edumanage.ui.screens.login.AccessColors
import com.dortarel.edumanage.ui.screens.login.accessRoleFor

internal class SavedAccountsStripItem(
    private val accounts: List<SavedAccount>,
    private val loading: Boolean,
    private val onPick: (SavedAccount) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within accounts, or the lookup throws, so the lazy list must be sized to
        // accounts.size.
        val account = accounts[index]
        val role = accessRoleFor(account.role)
        // Diagonal fade from the role colour at 35% opacity to faint white, so each chip is tinted
        // by its role.
        val chipBrush = Brush.linearGradient(
            listOf(role.color.copy(alpha = 0.35f), Color.White.copy(alpha = 0.08f)),
        )
        // Chip width stays between 180 and 240 dp. clip comes before background and clickable so
        // that both the fill and the touch ripple follow the 18 dp rounded corners.
        Row(
            Modifier
                .widthIn(min = 180.dp, max = 240.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(chipBrush)
                .border(1.dp, role.color.copy(alpha = 0.6f), RoundedCornerShape(18.dp))
                .clickable(
                    enabled = !loading,
                    role = Role.Button,
                    onClickLabel = "Se connecter en tant que ${account.userName}",
                    onClick = { onPick(account) },
                )
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(listOf(role.color, role.color.copy(alpha = 0.6f))),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Example: "  jean paul" trims to "jean paul" and gives "J". An empty or all-space
                // name gives "?".
                val initial = account.userName.trim().take(1).uppercase().ifBlank { "?" }
                Text(initial, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            // weight(1f) gives the text the width left after the 40 dp avatar, so long names end
            // in an ellipsis instead of widening the chip.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Shows only the first word, so "Jean Paul" shows "Jean" and a name with no space
                // shows in full. A name starting with a space gives a blank prefix, so the whole
                // name is used.
                val displayName = account.userName.substringBefore(' ').ifBlank { account.userName }
                Text(
                    displayName,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle is the mapped role's label, not the raw stored role string.
                Text(
                    role.label,
                    color = AccessColors.textSoft,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
