/*
 * A no-argument callback that runs the "link_show" action for one link id and passes its result,
 * which may be null, to onSecret.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaActionResult
import com.dortarel.edumanage.data.network.EvaLink

internal class LinkShowAction(private val runner: Runner, private val link: EvaLink, private val onSecret: (EvaActionResult) -> Unit) : () -> Unit {
    override fun invoke() { runner.run("link_show", mapOf("link" to link.id), onSecret) }
}
