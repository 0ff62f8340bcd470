package com.dortarel.edumanage.platform

/** Issue d'un téléchargement de mise à jour : APK vérifié prêt ([path]) ou échec ([reason]). */
sealed class UpdateDownloadResult {
    data class Ready(val path: String) : UpdateDownloadResult()
    data class Failed(val reason: String) : UpdateDownloadResult()
}
