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
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SnClasse
import com.dortarel.edumanage.data.network.SnClasses
import com.dortarel.edumanage.data.network.SnMineduc
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.nav.rememberScreenState

@Composable
private fun ClassList(classes: SnClasses, onClassSelected: (SnClasse) -> Unit, onMineducSelected: (SnMineduc) -> Unit) {
    // Recherche en cours, pour filtrer les classes et les groupes Mineduc.
    val query = rememberScreenState("Saisie.query") { "" }
    val periode = classes.periode
    // These notices only warn. The list below is still drawn and its cards can still be tapped.
    if (periode == null) {
        NativeNotice(
            "Aucune période active : la direction doit activer une période pour ouvrir la saisie.",
            warning = true,
        )
    } else if (!periode.ouverte) {
        NativeNotice(
            message = "Saisie verrouillée par la direction pour la période « ${periode.nom} » : consultation uniquement.",
            warning = true,
        )
    }
    // The list stops early only when the server sends no classes and no Mineduc groups. A search
    // that matches nothing shows no notice at all.
    if (classes.classes.isEmpty() && classes.mineduc.isEmpty()) {
        // Only the exact role string "enseignant" gets the teacher wording.
        val teacherEmpty = classes.role == "enseignant"
        val text = if (teacherEmpty) {
            "Aucun cours ne vous est attribué pour l’année ${classes.annee}. Contactez la direction."
        } else {
            "Aucune attribution de cours pour l’année ${classes.annee}."
        }
        NativeNotice(text)
        return
    }
    NativeSearchField(query.value, { query.value = it }, "Rechercher une classe ou un cours…")
    // The query is trimmed so a search of only spaces shows everything. Classes match on their
    // name or any course name, while Mineduc groups match only on the class name.
    val filter = query.value.trim()
    val classesFiltered = classes.classes.filter { c ->
        filter.isBlank() ||
            c.classe.contains(filter, ignoreCase = true) ||
            c.cours.any { it.cours.contains(filter, ignoreCase = true) }
    }
    // The title and its count are hidden when the search leaves no classes.
    if (classesFiltered.isNotEmpty()) {
        NativeTitle(
            if (classes.role == "enseignant") "Mes classes" else "Classes",
            classesFiltered.size.toString(),
        )
    }
    classesFiltered.forEach { classe ->
        // Progression de la classe = notes saisies / notes attendues, sans les cours
        // exclus de l'examen.
        val cours = classe.cours.filter { !it.excluExamen }
        val expected = classe.effectif * cours.size
        // Each course's count is capped at the class size, so the total never exceeds expected and
        // the bar stays at or below 100 %. Example: 30 students and 3 counted courses give
        // expected 90; counts 30, 35 and 10 add up to 30 + 30 + 10 = 70.
        val entered = cours.sumOf { it.evalues.coerceAtMost(classe.effectif) }
        NativeCard(onClick = { onClassSelected(classe) }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Groups,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = NativePalette.blue,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            classe.classe.trim(),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = NativePalette.text,
                        )
                        // This count includes the courses excluded from the exam, even though the
                        // percentage leaves them out.
                        Text(
                            "${classe.effectif} élève(s) · ${classe.cours.size} cours",
                            fontSize = 12.sp,
                            color = NativePalette.muted,
                        )
                    }
                    // Integer division rounds down, so 70 of 90 shows "77 %". Expected is 0 when
                    // the class has no students or every course is excluded, and then a dash is
                    // shown instead of dividing by zero.
                    val pct = if (expected > 0) "${entered * 100 / expected} %" else "—"
                    Text(
                        pct,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = NativePalette.blue,
                    )
                    Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = NativePalette.muted)
                }
                // The bar is left out when expected is 0, since 0f / 0f would give NaN.
                if (expected > 0) {
                    LinearProgressIndicator(
                        progress = { entered.toFloat() / expected.toFloat() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = NativePalette.green,
                        trackColor = NativePalette.field,
                    )
                }
            }
        }
    }
    // Groupes Mineduc : une carte par classe, toutes les matières de la classe ensemble.
    val mineducFiltered = classes.mineduc.filter { m ->
        filter.isBlank() || m.classe.contains(filter, ignoreCase = true)
    }
    if (mineducFiltered.isNotEmpty()) {
        NativeTitle("Primaire / Préscolaire — grille officielle", mineducFiltered.size.toString())
        mineducFiltered.forEach { m ->
            NativeCard(onClick = { onMineducSelected(m) }) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.TableChart,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = NativePalette.purple,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(m.classe, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = NativePalette.text)
                        // Any type other than "prescolaire" is labelled Primaire.
                        Text(
                            "${m.effectif} élève(s) · " +
                                (if (m.type == "prescolaire") "Préscolaire" else "Primaire") +
                                " · toutes les matières de la classe",
                            fontSize = 12.sp,
                            color = NativePalette.muted,
                        )
                    }
                    Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = NativePalette.muted)
                }
            }
        }
    }
}
