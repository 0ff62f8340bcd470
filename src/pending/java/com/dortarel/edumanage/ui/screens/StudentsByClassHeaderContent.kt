package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.theme.EduColors

class StudentsByClassHeaderContent(
    private val classes: MutableState<List<ClassOption>>,
    private val selectedClass: MutableState<ClassOption?>,
    private val enrollments: MutableState<Map<String, Int>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EduSectionTitle("Classes", trailing = "${classes.value.size} classe(s)")
            // The pill only appears while a class is selected; the section title always shows the
            // class count.
            selectedClass.value?.let { selected ->
                val count = enrollments.value[selected.code] ?: 0
                EduStatusPill("$count élève(s)", EduColors.Primary)
            }
        }
    }
}
