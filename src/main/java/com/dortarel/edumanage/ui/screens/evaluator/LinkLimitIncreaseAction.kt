/*
 * Sends a "link_limit" action with a device limit one above maxDevices, capped at 10, so a
 * maxDevices of 9 or 10 both send 10.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaLink

internal class LinkLimitIncreaseAction(private val runner: Runner, private val link: EvaLink) : () -> Unit {
    override fun invoke() { runner.run("link_limit", mapOf("link" to link.id, "device_limit" to (link.maxDevices + 1).coerceAtMost(10))) }
}
