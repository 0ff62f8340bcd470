package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemBulletinModelDto
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.theme.Dimens
import com.dortarel.edumanage.ui.theme.EduColors
import org.koin.compose.getKoin

@Composable
fun SystemBulletinModelsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Remembered so the client is resolved once, not on every recomposition.
    val client = remember { koin.get<EduApiClient>() }
    var models by remember { mutableStateOf<List<SystemBulletinModelDto>>(emptyList()) }
    var assignments by remember { mutableStateOf(0) }

    SystemScreenLoader(
        title = "Modèles Bulletins",
        subtitle = "$assignments classe(s) assignée(s)",
        onBack = onBack,
        load = {
            val r = client.systemBulletinModels()
            r.onSuccess {
                // Only a successful load updates state. On failure the list stays empty and the
                // count stays 0, so isEmpty reports true.
                models = it.models
                assignments = it.assignments
            }
            r
        },
        isEmpty = { models.isEmpty() },
        emptyIcon = Icons.Outlined.Shield,
    ) {
        // A blank name falls back to the code. Initials take at most two characters of the code,
        // so an empty code gives empty initials. The subtitle drops blank parts, so structure "A"
        // and file "" show just "A".
        models.forEach { m ->
            EduListRow(
                title = m.name.ifBlank { m.code },
                subtitle = listOf(m.structure, m.file).filter { it.isNotBlank() }.joinToString(" · "),
                initials = m.code.take(2).uppercase(),
                content = {
                    ModelDetail(m.structure, m.file, m.startColumn, m.startRow)
                },
            )
        }
    }
}

@Composable
private fun ModelDetail(structure: String, file: String, startColumn: String, startRow: String) {
    Column(Modifier.padding(horizontal = Dimens.md)) {
        // Blank fields are skipped so no empty labelled lines appear.
        if (structure.isNotBlank()) InfoRow("Structure", structure)
        if (file.isNotBlank()) InfoRow("Fichier", file)
        if (startColumn.isNotBlank()) InfoRow("Colonne départ", startColumn)
        if (startRow.isNotBlank()) InfoRow("Ligne départ", startRow)
    }
}

/** Single labelled line inside an expanded Listview row. */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 110.dp label width lines values up in one column, and the value takes the
        // remaining width.
        Text(label, style = MaterialTheme.typography.labelMedium, color = EduColors.TextMuted, modifier = Modifier.width(110.dp))
        Text(value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}
