package com.dortarel.edumanage.ui.screens.system

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemRoleDto
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.theme.EduColors
import org.koin.compose.getKoin

/**
 * Unknown roles are shown as received, and only a blank role falls back to the generic label.
 */
private fun roleLabel(role: String): String = when (role.lowercase()) {
    "admin" -> "Administrateur"
    "teacher" -> "Enseignant"
    "student" -> "Élève"
    "parent" -> "Parent"
    "secretary" -> "Secrétariat"
    else -> if (role.isBlank()) "Rôle" else role
}

/**
 * Matching ignores case; "secretary" has a label but no accent, so it shares slate with unknown
 * roles.
 */
private fun roleAccent(role: String): Color = when (role.lowercase()) {
    "admin" -> EduColors.primary
    "teacher" -> EduColors.indigo
    "student" -> EduColors.teal
    "parent" -> EduColors.purple
    else -> EduColors.slate
}

// ═══════════════════════════════════════════════════════════════════
// RÔLES & PERMISSIONS
// ═══════════════════════════════════════════════════════════════════

@Composable
fun SystemRolesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Remembered so the client is looked up once, not on every recomposition.
    val data = remember { koin.get<EduApiClient>() }
    // Only a successful load replaces this list, so a failed call leaves it empty or at its last
    // value.
    var rolesList by remember { mutableStateOf<List<SystemRoleDto>>(emptyList()) }
    SystemScreenLoader(
        title = "Rôles & Permissions",
        icon = Icons.Outlined.Shield,
        onBack = onBack,
        load = {
            data.systemRoles().onSuccess { rolesList = it.roles }
        },
        isEmpty = { rolesList.isEmpty() },
    ) {
        rolesList.forEach { r ->
            EduListRow(
                title = r.role,
                subtitle = "${r.count} utilisateur(s)",
                initials = r.role.take(2).uppercase(),
            ) {
                Text(text = roleLabel(r.role), color = roleAccent(r.role))
            }
        }
    }
}
