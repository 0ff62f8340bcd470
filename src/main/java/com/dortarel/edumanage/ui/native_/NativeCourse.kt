/*
 * One course opened from the timetable: its class, time, room, and the lines of its timeline and
 * materials when there are any.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun NativeCourse(
    cours: String,
    classe: String,
    timeline: String,
    horaire: String,
    salle: String,
    icon: String,
    materials: List<String>,
    onBack: () -> Unit,
) {
    NativePage(title = cours, onBack = onBack, subtitle = classe.ifBlank { null }) {
        NativeCard {
            NativeKeyValue("Classe", classe.ifBlank { "—" })
            NativeKeyValue("Horaire", horaire)
            NativeKeyValue("Salle", salle.ifBlank { "—" })
        }
        if (timeline.isNotBlank()) NativeCard { Text(timeline, color = NativePalette.text, fontSize = 14.sp) }
        if (materials.isNotEmpty()) {
            NativeTitle("Supports", count = materials.size.toString())
            materials.forEach { NativeCard { Text(it, color = NativePalette.text, fontSize = 14.sp) } }
        }
    }
}
