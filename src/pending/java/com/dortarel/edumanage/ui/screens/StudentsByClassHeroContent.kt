package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.theme.EduColors

class StudentsByClassHeroContent(
    private val filtered: List<Student>,
    private val totalStudents: Int,
    private val selectedClass: MutableState<ClassOption?>,
    private val roster: MutableState<List<Student>>,
    private val schoolYear: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        EduGradientHero(
            title = selectedClass.value?.label ?: "Classe",
            value = roster.value.size.toString(),
            subtitle = "Élèves inscrits (${schoolYear.value.ifBlank { "année active" }})",
            icon = Icons.Outlined.Groups,
            gradient = listOf(EduColors.NavyDeep, EduColors.Indigo, EduColors.Primary),
            stats = listOf(
                "Affichés" to filtered.size.toString(),
                "Total école" to totalStudents.toString(),
            ),
        )
    }
}
