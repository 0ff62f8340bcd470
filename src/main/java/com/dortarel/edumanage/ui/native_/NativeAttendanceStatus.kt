/*
 * Lists the four attendance states, each pairing a French display label with the palette color
 * used to show it.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.graphics.Color

enum class NativeAttendanceStatus(val label: String, val color: Color) {
    PRESENT("Présent", NativePalette.green),
    ABSENT("Absent", NativePalette.pink),
    LATE("Retard", NativePalette.orange),
    EXCUSED("Excusé", NativePalette.cyan),
}
