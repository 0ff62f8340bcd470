package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.AcademicsStudentFull
import com.dortarel.edumanage.ui.components.EduDivider
import com.dortarel.edumanage.ui.components.EduIconBadge
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * Contenu de la carte de détail élève : contacts parents (père/mère/tuteur)
 * puis renseignements complémentaires (naissance, nationalité, adresse, contact).
 */
private class StudentDetailCardContent(
    private val student: AcademicsStudentFull,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // An entry is kept only when its name is non-blank, so a phone number with no name is
        // dropped. The order father, mother, guardian is preserved.
        val parents = listOf(
            Triple("Père", student.pere, student.telephonePere),
            Triple("Mère", student.mere, student.telephoneMere),
            Triple("Tuteur", student.tuteur, student.telephoneTuteur),
        ).filter { it.second.isNotBlank() }

        if (parents.isEmpty()) {
            Text(
                "Aucun contact parent/tuteur renseigné.",
                color = EduColors.textSecondary,
                fontSize = 13.sp,
            )
        } else {
            // The divider goes only between entries, never before the first.
            parents.forEachIndexed { index, (role, name, phone) ->
                if (index > 0) EduDivider()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    EduIconBadge(
                        icon = Icons.Outlined.Person,
                        tint = EduColors.indigo,
                        diameter = 36.dp,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            name,
                            color = EduColors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // With a blank phone only the role shows, with no trailing separator. For
                        // example, "Mère · 0612" or just "Mère".
                        Text(
                            "$role" + (phone.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                            color = EduColors.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        // The student contact merges phone and email. For example, phone "0600" and email "a@b"
        // give "0600 · a@b"; if one is blank only the other shows, and if both are blank the row
        // is dropped.
        val complements = listOf(
            "N° permanent" to student.numeroPermanent,
            "Né(e) le" to student.dateNaissance,
            "Lieu" to student.lieuNaissance,
            "Nationalité" to student.nationalite,
            "Adresse" to student.adresse,
            "Contact élève" to listOf(student.telephone, student.email)
                .filter { it.isNotBlank() }
                .joinToString(" · "),
        ).filter { it.second.isNotBlank() }

        // This divider separates the parent block from the details and also appears after the
        // empty-parents message. The whole section is omitted when every value is blank.
        if (complements.isNotEmpty()) {
            EduDivider()
            complements.forEach { (label, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 0.4/0.6 weights give labels 40% of the row width whatever their length.
                    Text(
                        label,
                        color = EduColors.textMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(0.4f),
                    )
                    Text(
                        value,
                        color = EduColors.textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(0.6f),
                    )
                }
            }
        }
    }
}
