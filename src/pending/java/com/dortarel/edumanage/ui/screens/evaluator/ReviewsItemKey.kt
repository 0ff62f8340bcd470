/*
 * Returns a review's Int id unchanged, as its key.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaluatorReview

private fun ReviewsItemKey(r: EvaluatorReview): Int = r.id
