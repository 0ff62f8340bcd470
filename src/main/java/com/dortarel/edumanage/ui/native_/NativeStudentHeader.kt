/*
 * Wraps the shared identity block as the student header, always showing the person's role and
 * passing the photo, unread count and notifications callback straight through.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class NativeStudentHeader(
    private val person: NativePerson,
    private val photo: String?,
    private val unread: Int,
    private val onNotifications: () -> Unit,
) {
    @Composable
    fun ColumnScope.Render() {
        NativeIdentity(person, showRole = true, photo = photo, unread = unread, onNotifications = onNotifications)
    }
}
