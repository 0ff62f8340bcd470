/*
 * Home of a staff member (the teacher's portal): identity row with the notification bell, school
 * and year, the figures, the caller's cards, the quick-access grid and the caller's list; tabs at
 * the bottom.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun NativeAdminHome(
    person: NativePerson,
    schoolName: String,
    schoolYearName: String,
    metrics: List<NativeMetric>,
    actions: List<NativeAction>,
    tabs: List<NativeTab>,
    onOpenMessages: () -> Unit,
    userPhotoUrl: String?,
    unread: Int,
    loading: Boolean,
    beforeList: @Composable ColumnScope.() -> Unit = {},
    listContent: @Composable ColumnScope.() -> Unit = {},
) {
    NativePage(bottomBar = { NativeTabBar(tabs) }) {
        NativeIdentity(person, showRole = true, photo = userPhotoUrl, unread = unread, onNotifications = onOpenMessages)
        Text(listOf(schoolName, schoolYearName).filter { it.isNotBlank() }.joinToString(" · "), color = NativePalette.muted, fontSize = 12.sp)
        if (loading) NativeLoading(2) else NativeMetrics(metrics)
        beforeList()
        NativeTitle("Accès rapide")
        NativeGrid(actions) { NativeActionTile(it) }
        listContent()
    }
}
