package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemLicenseResponse
import org.koin.compose.getKoin

@Composable
fun SystemLicenseScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    val store = remember { koin.get<ConfigStore>() }
    val licenseManager = remember { koin.get<LicenseManager>() }
    // Stays null until load succeeds, and a failed call leaves it null.
    var licenseResponse by remember { mutableStateOf<SystemLicenseResponse?>(null) }
    // Loaded once with no remember key, so later changes to the store show only after the screen
    // leaves composition.
    val localConfig: SchoolConfig? = remember { store.load() }
    SystemScreenLoader(
        title = "Licence",
        onBack = onBack,
        icon = Icons.Outlined.Shield,
        isAvailable = {
            licenseResponse == null && localConfig == null },
        load = {
            client.systemLicense().onSuccess { licenseResponse = it } },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Status, expiry and type appear only when a local config exists. With no config,
            // these cards are skipped even if the server response has those values.
            localConfig?.let { cfg ->
                SystemInfoCard("Établissement", cfg.ecoleNom)
                // Local config values win; the server response fills in blanks
                SystemInfoCard("Statut licence", localConfig.licenseStatus.ifBlank { licenseResponse?.status.orEmpty() })
                SystemInfoCard("Expiration", localConfig.licenseExpiresAt.ifBlank { licenseResponse?.expiresAt.orEmpty() })
                SystemInfoCard("Type", localConfig.licenseType.ifBlank { licenseResponse?.type.orEmpty() })
            }
            // The key and server URL come only from the server response, and blank values get no
            // card.
            licenseResponse?.let { lr ->
                if (!lr.licenseKeyMasked.isNullOrBlank()) {
                    SystemInfoCard("Clé", lr.licenseKeyMasked)
                }
                if (!lr.serverUrl.isNullOrBlank()) {
                    SystemInfoCard("Serveur SLC", lr.serverUrl)
                }
            }
            // Always shown, whether or not anything loaded.
            SystemInfoCard("Hub licence", licenseManager.serverBaseUrl)
        }
    }
}

private fun readSessionText(state: MutableState<String>): String = state.value

private fun readSessionFilter(state: MutableState<String>): String = state.value
