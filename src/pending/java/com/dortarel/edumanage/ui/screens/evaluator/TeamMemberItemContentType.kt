/*
 * Gives every index the content type null, so all team member rows are treated as one type.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaluatorMember

class TeamMemberItemContentType(
    private val items: List<EvaluatorMember>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Only checks the index; all items share the same content type.
        items[index]
        return null
    }
}
