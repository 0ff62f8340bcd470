/*
 * Implements a lazy-list item body by hand as a Function3 over LazyItemScope, a Composer and an
 * Int. It renders one secondary button labelled "Configurer la section" with a settings icon, and
 * a click sets configuring to true.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.dortarel.edumanage.ui.components.EduSecondaryButton

internal class ComplexeSectionConfigureButton(
    private val configuring: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Composer?,
        p3: Int,
    ) {
        val icon: ImageVector = Icons.Outlined.Settings
        // configuring is only ever set to true here, and nothing in this class resets it.
        val onClick: () -> Unit = {
            configuring.value = true
        }
        EduSecondaryButton(
            text = "Configurer la section",
            onClick = onClick,
            icon = icon,
        )
    }
}
