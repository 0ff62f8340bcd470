/*
 * Wraps one link and one device as a no-argument callback that sends the "link_device" action with
 * both ids to the Runner.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaDevice
import com.dortarel.edumanage.data.network.EvaLink

internal class LinkDeviceAction(private val runner: Runner, private val link: EvaLink, private val device: EvaDevice) : () -> Unit {
    override fun invoke() { runner.run("link_device", mapOf("link" to link.id, "device" to device.id)) }
}
