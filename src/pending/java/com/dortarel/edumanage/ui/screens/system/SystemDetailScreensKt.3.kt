package com.dortarel.edumanage.ui.screens.system

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dortarel.edumanage.data.network.SystemAuditLogDto
import com.dortarel.edumanage.data.network.SystemBulletinModelDto
import com.dortarel.edumanage.data.network.SystemCheckDto
import com.dortarel.edumanage.data.network.SystemConnectionDto
import com.dortarel.edumanage.data.network.SystemLicenseResponse
import com.dortarel.edumanage.data.network.SystemMessagingResponse
import com.dortarel.edumanage.data.network.SystemOverviewResponse
import com.dortarel.edumanage.data.network.SystemRoleDto
import com.dortarel.edumanage.data.network.SystemSearchResultDto
import com.dortarel.edumanage.data.network.SystemStorageResponse
import com.dortarel.edumanage.data.network.SystemUserDto
import com.dortarel.edumanage.ui.theme.EduColors
import java.util.Locale

private fun readSearchQuery(state: MutableState<String>): String = state.value

private fun readSearchInput(state: MutableState<String>): String = state.value

private fun readSearchResults(state: MutableState<List<SystemSearchResultDto>>): List<SystemSearchResultDto> = state.value

private fun readSearching(state: MutableState<Boolean>): Boolean = state.value

private fun writeSearching(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * "error" and "critical" share red; any unknown or empty severity falls back to the primary
 * colour.
 */
private fun severityColor(severity: String): Color {
    // Locale.ROOT keeps the case folding of "ERROR" or "Warning" the same on every device locale,
    // so matching ignores case.
    val s = severity.lowercase(Locale.ROOT)
    return when (s) {
        "error" -> EduColors.red
        "warning" -> EduColors.amber
        "critical" -> EduColors.red
        else -> EduColors.primary
    }
}

private fun typeLabel(type: String): String {
    // Matching is exact and case-sensitive; an unknown type is shown as it came, untranslated.
    return when (type) {
        "student" -> "Élève"
        "teacher" -> "Enseignant"
        "course" -> "Cours"
        "class" -> "Classe"
        else -> type
    }
}

// Scales the size by 1024 until it fits the largest unit available.
private fun formatBytes(bytes: Long): String {
    // Zero and negative sizes both show as "0 o" and never enter the scaling loop.
    if (bytes <= 0L) {
        return "0 o"
    }
    val ss = arrayOf("o", "Ko", "Mo", "Go", "To")
    var i = 0
    var d = bytes.toDouble()
    // The index stops at "To", so larger sizes stay in To with a value above 1024 instead of
    // running past the end of the array.
    while (d >= 1024.0 && i < ss.lastIndex) {
        d /= 1024.0
        i++
    }
    // Whole values drop the decimal part: 2048 gives "2 Ko", while 1536 gives "1.5 Ko" and 1500
    // gives "1.46484375 Ko", since the full double is printed unrounded.
    return (if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()) + " " + ss[i]
}

/**
 * Assigning a new value to the MutableState makes Compose recompose whatever reads it; the same
 * holds for each setter below.
 */
private fun setOverview(state: MutableState<SystemOverviewResponse>, response: SystemOverviewResponse) {
    state.value = response
}

private fun setUsers(state: MutableState<List<SystemUserDto>>, list: List<SystemUserDto>) {
    state.value = list
}

private fun setUsersField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField9(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRoles(state: MutableState<List<SystemRoleDto>>, list: List<SystemRoleDto>) {
    state.value = list
}

private fun setAuditLogs(state: MutableState<List<SystemAuditLogDto>>, list: List<SystemAuditLogDto>) {
    state.value = list
}

private fun setAuditQuery(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setChecks(state: MutableState<List<SystemCheckDto>>, list: List<SystemCheckDto>) {
    state.value = list
}

private fun setInstallationText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSessionsText1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSessionsText2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLicense(state: MutableState<SystemLicenseResponse>, response: SystemLicenseResponse) {
    state.value = response
}

private fun setStorage(state: MutableState<SystemStorageResponse>, response: SystemStorageResponse) {
    state.value = response
}

private fun setMessaging(state: MutableState<SystemMessagingResponse>, response: SystemMessagingResponse) {
    state.value = response
}

private fun setConnections(state: MutableState<List<SystemConnectionDto>>, list: List<SystemConnectionDto>) {
    state.value = list
}

private fun setConnectionsText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setBulletinModels(state: MutableState<List<SystemBulletinModelDto>>, list: List<SystemBulletinModelDto>) {
    state.value = list
}

private fun setSearchQuery(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSearchInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSearchResults(state: MutableState<List<SystemSearchResultDto>>, list: List<SystemSearchResultDto>) {
    state.value = list
}
