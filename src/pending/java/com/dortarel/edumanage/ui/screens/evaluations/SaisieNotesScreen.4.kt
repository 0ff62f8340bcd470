package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SnClasse
import com.dortarel.edumanage.data.network.SnClasses
import com.dortarel.edumanage.data.network.SnCours
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle
import kotlin.ranges.coerceIn

// Lists the courses of a class with their grading progress; tapping a card selects the course.
@Suppress("DEPRECATION")
@Composable
private fun CoursList(classe: SnClasse, classes: SnClasses, onCours: (SnCours) -> Unit) {
    // The count includes courses excluded from exams, which are still listed and can still be
    // selected.
    NativeTitle("Cours à évaluer", classe.cours.size.toString())
    classe.cours.forEach { co ->
        NativeCard(onClick = { onCours(co) }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.MenuBook, null, tint = if (co.excluExamen) NativePalette.muted else NativePalette.blue, modifier = Modifier.size(22.dp))
                    Column(Modifier.weight(1f)) {
                        Text(co.cours, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // A missing period, or one whose examen flag is not true, is labelled
                        // "Contrôle".
                        Text(
                            if (co.excluExamen) "Exclu des examens" else "${if (classes.periode?.examen == true) "Examen" else "Contrôle"} · sur ${fmtN(co.max)} · pondération ${fmtN(co.ponderation)}",
                            color = NativePalette.muted, fontSize = 12.sp,
                        )
                    }
                    // Green only when every pupil is graded and the class has pupils. An empty
                    // class showing 0/0 stays blue.
                    Text("${co.evalues}/${classe.effectif}", color = if (co.evalues >= classe.effectif && classe.effectif > 0) NativePalette.green else NativePalette.blue, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Icon(Icons.Rounded.ChevronRight, null, tint = NativePalette.muted)
                }
                if (classe.effectif > 0 && !co.excluExamen) {
                    // Only classes with pupils get a bar, so the division below never divides by
                    // zero, and excluded courses get none. coerceIn keeps the fill within 0–1 even
                    // if more pupils are graded than the class size. For example, 12 of 25 gives
                    // 0.48, and 30 of 25 is capped at 1.0.
                    LinearProgressIndicator(
                        progress = { (co.evalues.toFloat() / classe.effectif).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = NativePalette.green, trackColor = NativePalette.field,
                    )
                }
            }
        }
    }
}
