/*
 * Lays out one list row inside a column scope: an optional leading visual, a title with an
 * optional subtitle, then an optional trailing composable. The caller passes every value through
 * the constructor, and invoke reads them at each recomposition. The text column takes the spare
 * width, so the leading visual and the trailing slot keep their natural sizes.
 */
package com.dortarel.edumanage.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * Card content of a list row: leading image, icon or initials, title and subtitle, then the trailing slot.
 */
internal class EduListRowContent(
    private val leadingImageUrl: String?,
    private val title: String,
    private val accent: Color,
    private val leadingIcon: ImageVector?,
    private val leadingInitials: String?,
    private val trailing: (@Composable () -> Unit)?,
    private val subtitle: String?,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The first true branch wins. A non-blank image URL beats an icon, and an icon beats
            // initials. For example, URL " " with an icon set shows the icon. If none is set, the
            // title starts at the row's edge.
            when {
                !leadingImageUrl.isNullOrBlank() -> EduPersonAvatar(
                    name = title,
                    imageUrl = leadingImageUrl,
                    size = 40.dp,
                    color = accent,
                )

                leadingIcon != null -> EduIconBadge(icon = leadingIcon, color = accent)
                // Only null is tested here, so an empty initials string still draws the 40.dp
                // avatar.
                leadingInitials != null -> EduAvatar(leadingInitials, size = 40.dp, color = accent)
            }
            // The weight gives this column the leftover width after the leading and trailing
            // items. Long text then ellipsizes instead of pushing the trailing slot off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = title,
                    color = EduColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // A null or blank subtitle adds no second Text, so the 2.dp gap is not added
                // either.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = EduColors.textSecondary,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // A null trailing slot leaves nothing after the text column.
            trailing?.invoke()
        }
    }
}
