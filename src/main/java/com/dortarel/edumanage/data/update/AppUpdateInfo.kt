package com.dortarel.edumanage.data.update

import com.dortarel.edumanage.data.network.AppVersionInfo

/**
 * Décision de mise à jour OTA.
 *
 * @property forced true si la mise à jour est obligatoire.
 * @property remote les métadonnées distantes de la version disponible.
 * @property currentCode le versionCode installé.
 */
data class AppUpdateInfo(
    val remote: AppVersionInfo,
    val currentCode: Long,
    val forced: Boolean,
)
