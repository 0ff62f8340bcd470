/*
 * Builds a student's home screen as one scrolling column: an identity header under the status bar,
 * then a content column with an optional error notice, caller-supplied summary and extra slots, an
 * action grid, today's lessons and recent notices. Both columns cap their width at 720 dp and
 * centre themselves. All data arrives as parameters, and taps are forwarded through the given
 * callbacks.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun NativeStudentHomeContent(
    padding: PaddingValues,
    person: NativePerson,
    onNotifications: () -> Unit,
    photo: String?,
    unread: Int,
    error: String?,
    summary: @Composable ColumnScope.() -> Unit,
    actionsTitle: String?,
    actions: List<NativeAction>,
    extra: @Composable ColumnScope.() -> Unit,
    lessonsTitle: String,
    onAllLessons: () -> Unit,
    loading: Boolean,
    lessons: List<NativeLesson>,
    notices: List<Pair<String, String>>,
) {
    // Only the bottom inset is applied here. The header's own statusBarsPadding handles the top,
    // so its background extends behind the status bar.
    Column(
        Modifier
            .fillMaxSize()
            .padding(bottom = padding.calculateBottomPadding())
            .verticalScroll(rememberScrollState())
    ) {
        // Header band drawn under the status bar, holding the identity row.
        Column(
            Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .background(NativePalette.surface)
                .statusBarsPadding()
                .padding(start = 18.dp, top = 12.dp, end = 8.dp, bottom = 16.dp)
        ) {
            NativeIdentity(
                person,
                onNotifications = onNotifications,
                photo = photo,
                unread = unread,
            )
        }
        Column(
            Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A non-null error sits above the other content, and the rest of the screen still
            // renders below it.
            if (error != null) NativeNotice(error, error = true)
            summary()
            // With a null title the grid still renders, only without a heading; this null also
            // changes the notices heading further down.
            actionsTitle?.let { title -> NativeTitle(title) }
            NativeGrid(actions) { action -> NativeActionTile(action) }
            extra()
            NativeTitle(lessonsTitle, "Voir tout", onAllLessons)
            // Loading takes precedence, so lessons are hidden while it is true. The empty message
            // appears only after loading is false.
            if (loading) NativeLoading(2) else if (lessons.isEmpty()) NativeNotice("Aucun cours prévu aujourd'hui.")
            else lessons.forEach { NativeUpcomingLesson(it) }
            if (notices.isNotEmpty()) {
                // If actionsTitle is set, this reads "Communiqués récents"; otherwise it reads "À
                // la une".
                NativeTitle(if (actionsTitle != null) "Communiqués récents" else "À la une")
                // Each pair is read as title then content, and content is shown as plain text
                // capped at three lines.
                notices.forEach { (title, content) ->
                    NativeCard(padding = PaddingValues(12.dp)) {
                        Text(title, fontWeight = FontWeight.SemiBold)
                        Text(content.markdownPlainText(), color = NativePalette.Muted, maxLines = 3)
                    }
                }
            }
        }
    }
}
