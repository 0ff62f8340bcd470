/*
 * Submits a review in the given scope, then bumps a reload counter.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorReview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun completeReview(
    scope: CoroutineScope,
    client: EvaluatorClient,
    review: EvaluatorReview,
    reload: MutableState<Int>,
) {
    scope.launch {
        client.submitReview(review.id)
        // Runs only after submitReview returns normally; a thrown exception skips the increment.
        reload.value += 1
    }
}
