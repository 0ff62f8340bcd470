/*
 * Draws the inside of the reading-progress card: a heading with a read/total counter, a progress
 * bar and a hint line. The caller supplies both the read count and the already animated ratio, so
 * nothing is counted here. The counter colour follows the raw count, while the bar colour follows
 * the animated ratio.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EngagementArticlesResponse
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.EngagementReadingProgressContent(
    ratio: State<Float>,
    read: Int,
    response: EngagementArticlesResponse
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Lecture du règlement",
            Modifier.weight(1f),
            color = EduColors.TextPrimary,
            fontWeight = FontWeight.Bold
        )
        // The counter turns green only when every article is read and the list is non-empty. For
        // example, 3 / 3 is green and 2 / 3 is muted, and with no articles it shows 0 / 0 in the
        // muted colour.
        Text(
            "${read} / ${response.articles.size} lus",
            color = if (read >= response.articles.size && !response.articles.isEmpty()) EduColors.Green else EduColors.TextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // Progress is passed as a lambda, so the bar reads ratio.value while the animation runs. Its
    // colour also reads ratio.value, so it only turns green once the animation reaches 1.0, not at
    // the moment the last article is marked.
    LinearProgressIndicator(
        progress = { ratio.value },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = if (ratio.value >= 1.0f) EduColors.Green else EduColors.Primary,
        trackColor = EduColors.Primary.copy(alpha = 0.12f)
    )
    Text(
        "Touchez un article pour le lire ; il est marqué comme lu.",
        Modifier.padding(top = 6.dp),
        color = EduColors.TextMuted,
        fontSize = 11.sp
    )
}
