/*
 * Shows a student's home, or a child's home opened by a parent, inside a Scaffold whose bottom bar
 * is the tab bar. Every argument is passed on to NativeStudentHomeContent, and several are renamed
 * on the way: content becomes summary, quickAccessSpec becomes actionsTitle, quickAccessSlot
 * becomes extra and avatarUrl becomes photo. The lessons section title is fixed, and onSchedule is
 * passed on as onAllLessons.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable

/**
 * Accueil de l'élève (ou d'un enfant ouvert par son parent) : en-tête, [content] en tête de page,
 * accès rapide suivi de [quickAccessSlot], prochains cours et communiqués ; onglets en bas.
 */
@Composable
fun NativeStudentHome(
    user: NativePerson,
    actions: List<NativeAction>,
    lessons: List<NativeLesson>,
    tabs: List<NativeTab>,
    onNotifications: () -> Unit,
    onSchedule: () -> Unit,
    initialLoading: Boolean,
    errorText: String?,
    annonces: List<Pair<String, String>>,
    avatarUrl: String?,
    unreadCount: Int,
    quickAccessSpec: String?,
    quickAccessSlot: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Scaffold's inner padding is passed on so the page content is laid out clear of the
    // bottom tab bar.
    Scaffold(containerColor = NativePalette.background, bottomBar = { NativeTabBar(tabs) }) { padding ->
        NativeStudentHomeContent(
            padding = padding,
            person = user,
            onNotifications = onNotifications,
            photo = avatarUrl,
            unread = unreadCount,
            error = errorText,
            summary = content,
            actionsTitle = quickAccessSpec,
            actions = actions,
            extra = quickAccessSlot,
            lessonsTitle = "Prochains cours",
            onAllLessons = onSchedule,
            loading = initialLoading,
            lessons = lessons,
            notices = annonces,
        )
    }
}
