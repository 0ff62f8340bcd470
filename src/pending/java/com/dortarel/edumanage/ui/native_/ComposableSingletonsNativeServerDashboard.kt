package com.dortarel.edumanage.ui.native_

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas shared by the native server dashboard screen.
object `ComposableSingletons$NativeServerDashboardKt` {
    /**
     * Each instance is built once and reused, with a fixed integer key identifying its group to
     * the runtime, and false so the body is never tracked for change. The cast exposes the
     * composer and change-flags parameters every composable lambda takes.
     */
    internal val `lambda$_1094163704`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1094163704, false,
            `ComposableSingletons$NativeServerDashboardKt$1`.INSTANCE
        ) as Function2<Composer, Int, Unit>

    // Search icon shown in the menu search field.
    internal val `lambda$1812470615`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1812470615, false, @Composable {
            // This description is the label accessibility services read for the icon.
            Icon(
                imageVector = Icons.Rounded.Search,
                contentDescription = "Rechercher un menu"
            )
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_2034589461`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -2034589461, false,
            `ComposableSingletons$NativeServerDashboardKt$2`.INSTANCE
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$_901722892`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -901722892, false,
            `ComposableSingletons$NativeServerDashboardKt$3`.INSTANCE
        ) as Function2<Composer, Int, Unit>
}
