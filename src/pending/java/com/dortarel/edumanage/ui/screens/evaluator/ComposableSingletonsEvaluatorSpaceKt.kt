/*
 * Holds one shared composable lambda per evaluator-screen slot, each built once on first access to
 * the object by wrapping a stateless function object in composableLambdaInstance with its integer
 * key. Callers pass these fields as content slots, so every recomposition reuses the same instance
 * instead of allocating a new lambda. The cast on each field fixes the parameters the slot is
 * called with: a RowScope receiver for row content, LazyItemScope for lazy list items, a
 * List<EvaluatorEvent> for one field, or only the Composer and the changed flags.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import com.dortarel.edumanage.data.network.EvaluatorEvent

// Shared composable lambda instances, keyed by their source hash.
internal object `ComposableSingletons$EvaluatorSpaceKt` {
    /**
     * Passing false as the tracked flag leaves the instance untracked, which suits wrapped objects
     * that hold no state of their own; the cast to a RowScope-receiver type means callers pass the
     * row scope first, then the Composer and the changed flags.
     */
    internal val `lambda$30105174`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(30105174, false, ComposableSingletonsEvaluatorSpaceKtLambda30105174) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$375479082`: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(375479082, false, ComposableSingletonsEvaluatorSpaceKtLambda375479082) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$1618908906`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1618908906, false, ComposableSingletonsEvaluatorSpaceKtLambda1618908906) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1314094469`: (Composer, Int) -> Unit =
        composableLambdaInstance(1314094469, false, ComposableSingletonsEvaluatorSpaceKtLambda1314094469) as (Composer, Int) -> Unit

    internal val `lambda$1529610326`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1529610326, false, ComposableSingletonsEvaluatorSpaceKtLambda1529610326) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$2099462501`: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(2099462501, false, ComposableSingletonsEvaluatorSpaceKtLambda2099462501) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$1978295085`: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(1978295085, false, ComposableSingletonsEvaluatorSpaceKtLambda1978295085) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$1985585142`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1985585142, false, ComposableSingletonsEvaluatorSpaceKtLambda1985585142) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1654497317`: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(1654497317, false, ComposableSingletonsEvaluatorSpaceKtLambda1654497317) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$864382054`: (Composer, Int) -> Unit =
        composableLambdaInstance(864382054, false, ComposableSingletonsEvaluatorSpaceKtLambda864382054) as (Composer, Int) -> Unit

    /**
     * Wraps the back-arrow icon body, which reports the same key 930533139 in its own trace
     * events, and takes no scope, so it fits any plain composable slot.
     */
    internal val `lambda$930533139`: (Composer, Int) -> Unit =
        composableLambdaInstance(930533139, false, ComposableSingletonsEvaluatorSpaceKtLambda930533139) as (Composer, Int) -> Unit

    internal val `lambda$1969375093`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1969375093, false, ComposableSingletonsEvaluatorSpaceKtLambda1969375093) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1335719477`: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(1335719477, false, ComposableSingletonsEvaluatorSpaceKtLambda1335719477) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * Negative keys are written with an underscore in the field name and with Neg in the object
     * name, so key -679119444 pairs with field lambda$_679119444 and object
     * ComposableSingletonsEvaluatorSpaceKtLambdaNeg679119444.
     */
    internal val `lambda$_679119444`: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(-679119444, false, ComposableSingletonsEvaluatorSpaceKtLambdaNeg679119444) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$_1819526399`: (Composer, Int) -> Unit =
        composableLambdaInstance(-1819526399, false, ComposableSingletonsEvaluatorSpaceKtLambdaNeg1819526399) as (Composer, Int) -> Unit

    internal val `lambda$_1168009812`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1168009812, false, ComposableSingletonsEvaluatorSpaceKtLambdaNeg1168009812) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$_140196843`: (Composer, Int) -> Unit =
        composableLambdaInstance(-140196843, false, ComposableSingletonsEvaluatorSpaceKtLambdaNeg140196843) as (Composer, Int) -> Unit

    /**
     * This is the only slot whose first parameter is data rather than a layout scope: callers pass
     * the List<EvaluatorEvent> to render, then the Composer and the changed flags.
     */
    internal val `lambda$_853106605`: (List<EvaluatorEvent>, Composer, Int) -> Unit =
        composableLambdaInstance(-853106605, false, ComposableSingletonsEvaluatorSpaceKtLambdaNeg853106605) as (List<EvaluatorEvent>, Composer, Int) -> Unit

    internal val `lambda$_354799466`: (Composer, Int) -> Unit =
        composableLambdaInstance(-354799466, false, ComposableSingletonsEvaluatorSpaceKtLambdaNeg354799466) as (Composer, Int) -> Unit

    /**
     * Like the other entries without a scope, this one is called with just the Composer and an Int
     * of changed flags.
     */
    internal val `lambda$_338459187`: (Composer, Int) -> Unit =
        composableLambdaInstance(-338459187, false, ComposableSingletonsEvaluatorSpaceKtLambdaNeg338459187) as (Composer, Int) -> Unit
}
