/*
 * Keeps two fixed column-scoped composables: a loading placeholder and a French notice shown when
 * no period is active.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice

object `ComposableSingletons$NotesScreenKt` {

    internal val `lambda$-130315207`: @Composable ColumnScope.() -> Unit = { NativeLoading() }

    /**
     * The notice is text only, since nothing in this lambda refreshes any data.
     */
    internal val `lambda$-225967248`: @Composable ColumnScope.() -> Unit = {
        NativeNotice(
            text = "Aucune période active. Activez une période dans le logiciel de l'école. Les données se mettront à jour automatiquement."
        )
    }
}
