/*
 * Renders an article's body with a 10 dp top gap, as the content of an animated-visibility block.
 * The class is a callable that takes the AnimatedVisibilityScope, composer and change flags, but
 * it uses only the article it was built with.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EngagementArticleDto
import com.dortarel.edumanage.ui.theme.EduColors

private class ArticleCardAnimatedContent(
    val article: EngagementArticleDto,
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body goes through plainText before it is shown, so the text is that function's
        // result for contenu rather than the raw field.
        Text(
            text = plainText(article.contenu),
            modifier = Modifier.padding(top = 10.dp),
            color = EduColors.textSecondary,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}
