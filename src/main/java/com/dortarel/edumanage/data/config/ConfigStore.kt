/*
 * Keeps one SchoolConfig as a JSON string in AppPreferences and decodes it on demand. save calls
 * load first to compare against the persisted value, and updateLicense is a load, copy and save
 * through that same path.
 */
package com.dortarel.edumanage.data.config

import com.dortarel.edumanage.data.prefs.AppPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists the [SchoolConfig] (JSON) + mirror scalars le tout in
 * [AppPreferences].
 *
 * Errore di serialization in lettura -> null (stato "config assente").
 */
class ConfigStore(private val prefs: AppPreferences) {

    /**
     * ignoreUnknownKeys lets stored JSON with extra keys still decode; encodeDefaults also writes
     * fields that hold their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun load(): SchoolConfig? {
        val raw = prefs.schoolConfigJson ?: return null
        return runCatching { json.decodeFromString<SchoolConfig>(raw) }.getOrNull()
    }

    fun save(config: SchoolConfig) {
        // ecole_id o api_base diversi dalla config salvata: la sessione
        // precedente viene cancellata prima di adottare la nuova config.
        val previous = load()
        // With no stored config, or an unreadable one, previous is null and the session is kept.
        if (previous != null && (previous.ecoleId != config.ecoleId ||
                previous.apiBase != config.apiBase)) {
            prefs.clearSession()
        }
        prefs.schoolConfigJson = json.encodeToString(config)
        prefs.licenseKey = config.cleLicence
    }

    /** Aggiorna solo i campi licenza mantenendo il resto. */
    fun updateLicense(status: String, expiresAt: String?, amountDue: Double, currency: String) {
        val current = load() ?: return // nessuna config: nulla da aggiornare
        // ecoleId and apiBase are copied unchanged, so this save never clears the session.
        save(
            current.copy(
                licenseStatus = status,
                licenseExpiresAt = expiresAt.orEmpty(),
                licenseAmountDue = amountDue,
                licenseCurrency = currency,
            )
        )
    }

    fun clear() = prefs.reset()

    fun isConfigured(): Boolean = prefs.isConfigured
}
