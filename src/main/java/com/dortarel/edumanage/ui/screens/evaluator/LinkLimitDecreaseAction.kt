/*
 * Sends a "link_limit" action with the device limit one below the link's maxDevices, so a limit of
 * 3 sends 2.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaLink

internal class LinkLimitDecreaseAction(private val runner: Runner, private val link: EvaLink) : () -> Unit {
    override fun invoke() { runner.run("link_limit", mapOf("link" to link.id, "device_limit" to (link.maxDevices - 1))) }
}
