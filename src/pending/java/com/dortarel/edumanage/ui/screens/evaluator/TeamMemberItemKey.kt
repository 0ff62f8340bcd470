/*
 * Turns a key function of index and member into the index-only key lookup a lazy list asks for.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaluatorMember

class TeamMemberItemKey(
    private val key: Function2<Int, EvaluatorMember, Any>,
    private val items: List<EvaluatorMember>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val position = index
        return key.invoke(
            position,
            items[position]
        )
    }
}
