/*
 * Closed set of evaluator destinations: plain screens are singletons, while Room, Sheet and
 * ProgressRoom carry the room or course they open, so a when over EvalNav must cover every case.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaluatorCourse
import com.dortarel.edumanage.data.network.EvaluatorRoom

sealed interface EvalNav {
    data object Home : EvalNav
    data object Rooms : EvalNav
    data object History : EvalNav
    data object Progress : EvalNav
    data object Team : EvalNav
    data object Reviews : EvalNav
    data object Account : EvalNav
    data class Room(val room: EvaluatorRoom) : EvalNav
    data class Sheet(val course: EvaluatorCourse, val room: String) : EvalNav
    data class ProgressRoom(val room: String) : EvalNav
}
