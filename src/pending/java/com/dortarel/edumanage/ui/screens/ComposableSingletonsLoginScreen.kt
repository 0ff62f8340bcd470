/*
 * Builds five keyed composable lambdas once, when the object is first used, each wrapping a shared
 * INSTANCE block under a fixed integer key, with tracking turned off. Three take no receiver and
 * two take a RowScope receiver. The file-wide suppression covers the unchecked casts to those
 * function types.
 */
@file:Suppress("UNCHECKED_CAST")

package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the login screen's lambda classes as keyed composable lambdas.
object `ComposableSingletons$LoginScreenKt` {

    /**
     * The cast to Function2<Composer, Int, Unit> gives the plain composable shape: a Composer plus
     * change flags. The key repeats the number in the name.
     */
    internal val `lambda$-1271837443`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1271837443, false, `ComposableSingletons$LoginScreenKt$1`.INSTANCE
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$-142728802`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -142728802, false, `ComposableSingletons$LoginScreenKt$2`.INSTANCE
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$1245249327`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1245249327, false, `ComposableSingletons$LoginScreenKt$lambda$1245249327$1`.INSTANCE
        ) as Function2<Composer, Int, Unit>

    /**
     * RowScope comes first in Function3, so these two fit slots whose content is laid out in a
     * row.
     */
    internal val `lambda$86717381`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            86717381, false, `ComposableSingletons$LoginScreenKt$lambda$86717381$1`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$919909863`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            919909863, false, `ComposableSingletons$LoginScreenKt$lambda$919909863$1`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>
}
