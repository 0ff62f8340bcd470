package com.dortarel.edumanage.data.prefs

import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.SchoolHit
import com.dortarel.edumanage.platform.LocalNotifier
import com.dortarel.edumanage.platform.PreferenceStorage
import com.dortarel.edumanage.platform.platformName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Preferences de l'application (session, caches, reglages) stockees via [PreferenceStorage].
 */
class AppPreferences(private val storage: PreferenceStorage) {
    private companion object {
        const val KEY_LICENSE = "license_key"
        const val KEY_SCHOOL = "school_config"
        const val KEY_JWT = "jwt_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_ROLE = "user_role"
        const val KEY_STRUCTURE_SCOPE = "structure_scope"
        const val KEY_UID = "user_id"
        const val KEY_UNAME = "user_name"
        const val KEY_MATRICULE = "user_matricule"
        const val KEY_UPHOTO = "user_photo"
        const val KEY_NOTIF = "last_notif_id"
        const val KEY_NOTIF_INITIALIZED = "notif_initialized"
        const val KEY_LIC_CHECK = "last_license_check"
        const val KEY_LIC_HOST = "license_host"
        const val KEY_DEVICE = "device_status"
        const val KEY_NOTIF_CACHE = "notifications_cache"
        const val KEY_MENU_CACHE = "menu_cache"
        const val KEY_LOCK_ENABLED = "app_lock_enabled"
        const val KEY_LOCK_HASH = "app_lock_pin_hash"
        const val KEY_LOCK_SALT = "app_lock_pin_salt"
        const val KEY_LOCK_BIO = "app_lock_biometric"
        const val KEY_DASHBOARD_CACHE = "dashboard_cache"
        const val KEY_WEB_SESSION_AT = "web_session_at"
        const val KEY_WEB_SESSION_BASE = "web_session_base"
        const val KEY_SLEEP_GUARD = "sleep_guard_enabled"
        const val KEY_SELECTED_YEAR = "selected_school_year"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_SELECTED_CHILD = "selected_child_matricule"
        const val KEY_RECENT_SCHOOLS = "recent_schools"
        const val KEY_ACTIVE_YEAR = "active_school_year"
        const val KEY_ACTIVE_PERIOD_CODE = "active_period_code"
        const val KEY_ACTIVE_PERIOD_NAME = "active_period_name"
        const val KEY_CAN_COMPTA = "perm_can_compta"
        const val KEY_IS_ROOT = "perm_is_root"
        const val KEY_DISMISSED_UPDATE = "dismissed_update_code"
        const val KEY_AUTO_UPDATE = "auto_update"
        const val KEY_AUTO_UPDATE_MOBILE = "auto_update_mobile"
        const val KEY_READY_UPDATE_CODE = "ready_update_code"
        const val KEY_READY_UPDATE_PATH = "ready_update_path"
        const val KEY_READY_UPDATE_NAME = "ready_update_name"
        const val KEY_NOTIF_READ = "notifications_read"   // ids séparés par virgule
        const val KEY_NOTIF_QUIET = "notifications_quiet_hours"
        /** Comptes deja connectes (profil scolaire + session). */
        const val KEY_ACCOUNTS = "saved_accounts"
        const val KEY_EVAL_TOKEN = "evaluator_token"
        const val KEY_EVAL_DEVICE = "evaluator_device_secret"
        const val KEY_EVAL_NAME = "evaluator_name"
    }

    fun getLicenseKey() = storage.get(KEY_LICENSE)
    fun setLicenseKey(v: String?) = set(KEY_LICENSE, v)

    fun getSchoolConfigJson() = storage.get(KEY_SCHOOL)
    fun setSchoolConfigJson(v: String?) = set(KEY_SCHOOL, v)

    fun getBrandingJson() = storage.get("app_branding")
    fun setBrandingJson(v: String?) = set("app_branding", v)

    fun getJwtToken() = storage.get(KEY_JWT)
    fun setJwtToken(v: String?) = set(KEY_JWT, v)

    fun getRefreshToken() = storage.get(KEY_REFRESH)
    fun setRefreshToken(v: String?) = set(KEY_REFRESH, v)

    fun getUserRole() = storage.get(KEY_ROLE)
    fun setUserRole(v: String?) = set(KEY_ROLE, v)

    fun getStructureScope(): Int? = _structureScope.value
    fun setStructureScope(v: Int?) {
        set(KEY_STRUCTURE_SCOPE, v?.toString())
        _structureScope.value = v
    }

    /** Flux réactif du périmètre. */
    private val _structureScope = MutableStateFlow(storage.get(KEY_STRUCTURE_SCOPE)?.toIntOrNull())
    val structureScopeFlow: StateFlow<Int?> = _structureScope.asStateFlow()

    fun getUserId() = storage.get(KEY_UID); fun setUserId(v: String?) = set(KEY_UID, v)
    fun getUserName() = storage.get(KEY_UNAME); fun setUserName(v: String?) = set(KEY_UNAME, v)
    fun getMatricule() = storage.get(KEY_MATRICULE); fun setMatricule(v: String?) = set(KEY_MATRICULE, v)
    /** Photo de profil. */
    fun getUserPhoto() = storage.get(KEY_UPHOTO); fun setUserPhoto(v: String?) = set(KEY_UPHOTO, v)
    fun getLastNotifId() = storage.get(KEY_NOTIF)?.toIntOrNull() ?: 0
    fun setLastNotifId(v: Int) = storage.put(KEY_NOTIF, v.toString())
    /** True une fois le curseur de notifications initialise. */
    fun getNotifInitialized() = storage.get(KEY_NOTIF_INITIALIZED) == "1"
    fun setNotifInitialized(v: Boolean) = set(KEY_NOTIF_INITIALIZED, if (v) "1" else null)
    fun getLastLicenseCheck() = storage.get(KEY_LIC_CHECK)?.toLongOrNull() ?: 0L
    fun setLastLicenseCheck(v: Long) = storage.put(KEY_LIC_CHECK, v.toString())
    /** Hote pour lequel le cache de licence (KEY_LIC_CHECK) a ete valide. */
    fun getLastLicenseHost() = storage.get(KEY_LIC_HOST)
    fun setLastLicenseHost(v: String?) = set(KEY_LIC_HOST, v)
    /** Statut de l'appareil serialise. */
    fun getDeviceStatus() = storage.get(KEY_DEVICE)
    fun setDeviceStatus(v: String?) = set(KEY_DEVICE, v)
    /** Cache JSON des notifications. */
    fun getNotificationsCache() = storage.get(KEY_NOTIF_CACHE)
    fun setNotificationsCache(v: String?) = set(KEY_NOTIF_CACHE, v)
    /** Cache JSON du payload de menu. */
    fun getMenuCache() = storage.get(KEY_MENU_CACHE)
    fun setMenuCache(v: String?) = set(KEY_MENU_CACHE, v)

    // --- Acces brut par cle ---
    fun rawGet(key: String): String? = storage.get(key)
    fun rawPut(key: String, value: String?) = set(key, value)

    // Cache par utilisateur : chaque cle est isolee par compte ; sans utilisateur
    // connecte, rien n'est lu ni ecrit.
    private fun scopedKey(key: String) = getUserId()?.let { "cache_${it}_$key" }
    fun readCache(key: String): String? = scopedKey(key)?.let { storage.get(it) }
    fun writeCache(key: String, value: String) { scopedKey(key)?.let { storage.put(it, value) } }

    // --- Cache de pages : index des cles (separees par '|') pour purge a la deconnexion. ---
    private fun cacheIdxKey() = "evcache__index"
    fun cacheGet(key: String): String? = storage.get("evcache_$key")
    fun cachePut(key: String, value: String) {
        set("evcache_$key", value)
        val keys = (storage.get(cacheIdxKey()) ?: "").split('|').filter { it.isNotBlank() }.toMutableSet()
        if (keys.add(key)) set(cacheIdxKey(), keys.joinToString("|"))
    }
    fun cacheClear() {
        (storage.get(cacheIdxKey()) ?: "").split('|').filter { it.isNotBlank() }
            .forEach { storage.remove("evcache_$it") }
        storage.remove(cacheIdxKey())
    }

    /** Emploi du temps enseignant en cache (JSON). */
    fun getTeacherScheduleCache() = storage.get("teacher_schedule_cache")
    fun setTeacherScheduleCache(v: String?) = set("teacher_schedule_cache", v)

    /** Pages sans equivalent natif. */
    fun getNativePagesUnsupported() = storage.get("native_pages_unsupported")
    fun setNativePagesUnsupported(v: String?) = set("native_pages_unsupported", v)

    /** Dernier payload de tableau de bord (JSON). */
    fun getDashboardCache() = storage.get(KEY_DASHBOARD_CACHE)
    fun setDashboardCache(v: String?) = set(KEY_DASHBOARD_CACHE, v)
    /** Horodatage de la session WebView. */
    fun getWebSessionAt() = storage.get(KEY_WEB_SESSION_AT)?.toLongOrNull() ?: 0L
    fun setWebSessionAt(v: Long) = storage.put(KEY_WEB_SESSION_AT, v.toString())

    /** Base API de la session WebView. */
    fun getWebSessionBase() = storage.get(KEY_WEB_SESSION_BASE)
    fun setWebSessionBase(v: String?) = set(KEY_WEB_SESSION_BASE, v)

    // --- Verrouillage par PIN ---
    fun getAppLockEnabled() = storage.get(KEY_LOCK_ENABLED) == "1"
    fun setAppLockEnabled(v: Boolean) = storage.put(KEY_LOCK_ENABLED, if (v) "1" else "0")
    fun getAppLockPinHash() = storage.get(KEY_LOCK_HASH); fun setAppLockPinHash(v: String?) = set(KEY_LOCK_HASH, v)
    fun getAppLockPinSalt() = storage.get(KEY_LOCK_SALT); fun setAppLockPinSalt(v: String?) = set(KEY_LOCK_SALT, v)
    fun getAppLockBiometric() = storage.get(KEY_LOCK_BIO) == "1"
    fun setAppLockBiometric(v: Boolean) = storage.put(KEY_LOCK_BIO, if (v) "1" else "0")

    /** Délai (minutes) avant le verrouillage. */
    fun getAppLockDelayMinutes() = storage.get("app_lock_delay_min")?.toIntOrNull() ?: 0
    fun setAppLockDelayMinutes(v: Int) = storage.put("app_lock_delay_min", v.toString())

    /** Préférence d'interface. */
    fun getInterfaceMode() = storage.get("interface_mode") ?: ""
    fun setInterfaceMode(v: String) = storage.put("interface_mode", v)

    /** Historique d'ouverture des fonctions. */
    fun getMenuUsage() = storage.get("menu_usage") ?: ""
    fun setMenuUsage(v: String) = storage.put("menu_usage", v)
    /** Messages de support (JSON). */
    fun getSupportMessages() = storage.get("support_messages") ?: ""
    fun setSupportMessages(v: String) = storage.put("support_messages", v)
    /** Relancer l'application après une mise à jour. */
    fun getRelaunchAfterUpdate() = storage.get("relaunch_after_update") == "1"
    fun setRelaunchAfterUpdate(v: Boolean) = storage.put("relaunch_after_update", if (v) "1" else "0")
    /** Mode Évaluations, persisté entre les lancements. */
    fun getEvaluationsMode() = storage.get("evaluations_mode") ?: ""
    fun setEvaluationsMode(v: String) = storage.put("evaluations_mode", v)
    /** L'invite d'exemption d'économie d'énergie a déjà été affichée. */
    fun getBatteryPromptShown() = storage.get("battery_prompt_shown") == "1"
    fun setBatteryPromptShown(v: Boolean) = storage.put("battery_prompt_shown", if (v) "1" else "0")
    /** Garde l'écran éveillé. Actif par défaut. */
    fun getSleepGuardEnabled() = storage.get(KEY_SLEEP_GUARD) != "0"
    fun setSleepGuardEnabled(v: Boolean) = storage.put(KEY_SLEEP_GUARD, if (v) "1" else "0")
    /** Année scolaire sélectionnée. */
    fun getSelectedSchoolYear() = storage.get(KEY_SELECTED_YEAR)
    fun setSelectedSchoolYear(v: String?) = set(KEY_SELECTED_YEAR, v)
    /** Thème manuel : system/light/dark. */
    fun getThemeMode(): String = (storage.get(KEY_THEME_MODE) ?: "system").trim().lowercase()
        .takeIf { it in setOf("system", "light", "dark") } ?: "system"
    fun setThemeMode(v: String) {
        val normalized = v.trim().lowercase().takeIf { it in setOf("system", "light", "dark") } ?: "system"
        set(KEY_THEME_MODE, normalized)
    }
    /** Enfant selectionne. */
    fun getSelectedChildMatricule() = storage.get(KEY_SELECTED_CHILD)
    fun setSelectedChildMatricule(v: String?) = set(KEY_SELECTED_CHILD, v)

    /** Etablissements consultes/selectionnes recemment, dedupes et limites a 6. */
    fun getRecentSchools(): List<SchoolHit> = storage.get(KEY_RECENT_SCHOOLS)?.let {
        runCatching { json.decodeFromString(ListSerializer(SchoolHit.serializer()), it) }.getOrNull()
    }.orEmpty()

    fun rememberRecentSchool(hit: SchoolHit) {
        val next = (listOf(hit) + getRecentSchools().filterNot { it.id == hit.id }).take(6)
        storage.put(KEY_RECENT_SCHOOLS, json.encodeToString(ListSerializer(SchoolHit.serializer()), next))
    }

    /** Annee et periode actives. */
    fun getActiveSchoolYear() = storage.get(KEY_ACTIVE_YEAR); fun setActiveSchoolYear(v: String?) = set(KEY_ACTIVE_YEAR, v)
    fun getActivePeriodCode() = storage.get(KEY_ACTIVE_PERIOD_CODE); fun setActivePeriodCode(v: String?) = set(KEY_ACTIVE_PERIOD_CODE, v)
    fun getActivePeriodName() = storage.get(KEY_ACTIVE_PERIOD_NAME); fun setActivePeriodName(v: String?) = set(KEY_ACTIVE_PERIOD_NAME, v)

    /** Privileges de l'utilisateur. */
    fun getCanCompta() = storage.get(KEY_CAN_COMPTA) == "1"
    fun setCanCompta(v: Boolean) = storage.put(KEY_CAN_COMPTA, if (v) "1" else "0")
    fun isRoot() = storage.get(KEY_IS_ROOT) == "1"
    fun setRoot(v: Boolean) = storage.put(KEY_IS_ROOT, if (v) "1" else "0")

    /** Version de mise a jour ignoree par l'utilisateur. */
    fun getDismissedUpdateCode() = storage.get(KEY_DISMISSED_UPDATE)?.toLongOrNull() ?: 0L
    fun setDismissedUpdateCode(v: Long) = storage.put(KEY_DISMISSED_UPDATE, v.toString())
    fun getAutoUpdate() = storage.get(KEY_AUTO_UPDATE) != "0"
    fun setAutoUpdate(enabled: Boolean) = storage.put(KEY_AUTO_UPDATE, if (enabled) "1" else "0")
    fun getAutoUpdateMobileData() = storage.get(KEY_AUTO_UPDATE_MOBILE) == "1"
    fun setAutoUpdateMobileData(enabled: Boolean) = storage.put(KEY_AUTO_UPDATE_MOBILE, if (enabled) "1" else "0")
    fun getReadyUpdateCode() = storage.get(KEY_READY_UPDATE_CODE)?.toLongOrNull() ?: 0L
    fun setReadyUpdateCode(v: Long) = storage.put(KEY_READY_UPDATE_CODE, v.toString())
    fun getReadyUpdatePath() = storage.get(KEY_READY_UPDATE_PATH)
    fun setReadyUpdatePath(v: String?) = set(KEY_READY_UPDATE_PATH, v)
    fun getReadyUpdateName() = storage.get(KEY_READY_UPDATE_NAME)
    fun setReadyUpdateName(v: String?) = set(KEY_READY_UPDATE_NAME, v)

    /** Ids de notifications deja lues, separes par virgule. */
    fun getReadNotifIds(): Set<Int> =
        storage.get(KEY_NOTIF_READ)?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()
    fun setReadNotifIds(ids: Set<Int>) {
        // Borne la taille : conserve les 300 plus grands ids.
        storage.put(KEY_NOTIF_READ, ids.sortedDescending().take(300).joinToString(","))
    }
    val isConfigured: Boolean get() = !getSchoolConfigJson().isNullOrBlank()
    val isLoggedIn: Boolean get() = !getJwtToken().isNullOrBlank()

    fun getNotifQuietHours() = storage.get(KEY_NOTIF_QUIET) == "1"
    fun setNotifQuietHours(v: Boolean) = set(KEY_NOTIF_QUIET, if (v) "1" else null)

    // --- Session evaluateur ---
    private val _sessionRevision = MutableStateFlow(0L)
    val sessionRevision: StateFlow<Long> = _sessionRevision.asStateFlow()
    fun getEvaluatorToken() = storage.get(KEY_EVAL_TOKEN)
    fun setEvaluatorToken(v: String?) = set(KEY_EVAL_TOKEN, v)
    fun getEvaluatorDeviceSecret() = storage.get(KEY_EVAL_DEVICE)
    fun setEvaluatorDeviceSecret(v: String?) = set(KEY_EVAL_DEVICE, v)
    fun getEvaluatorName() = storage.get(KEY_EVAL_NAME)
    fun setEvaluatorName(v: String?) = set(KEY_EVAL_NAME, v)
    val isEvaluator: Boolean get() = !getEvaluatorToken().isNullOrBlank()
    /** Ferme la session evaluateur (le secret de l'appareil est conserve). */
    fun clearEvaluatorSession() {
        storage.remove(KEY_EVAL_TOKEN); storage.remove(KEY_EVAL_NAME)
        _sessionRevision.update { it + 1 }
    }

    // --- Comptes memorises (changement de compte) ---
    fun getSavedAccounts(): List<SavedAccount> = storage.get(KEY_ACCOUNTS)?.let {
        runCatching { json.decodeFromString(ListSerializer(SavedAccount.serializer()), it) }.getOrNull()
    }.orEmpty()

    /** Memorise la session courante comme compte selectionnable (remplace le meme). Android uniquement. */
    fun saveCurrentAccount() {
        if (!platformName().startsWith("android-")) return
        val schoolJson = getSchoolConfigJson() ?: return
        val school = runCatching { json.decodeFromString(SchoolConfig.serializer(), schoolJson) }.getOrNull() ?: return
        val uid = getUserId() ?: return
        val jwt = getJwtToken() ?: return
        val refresh = getRefreshToken() ?: return
        val entry = SavedAccount(schoolJson, school.ecoleId, school.ecoleNom, school.apiBase,
            uid, getUserName().orEmpty(), getUserRole().orEmpty(), jwt, refresh, getMatricule(), getStructureScope())
        val others = getSavedAccounts().filterNot {
            it.schoolId == entry.schoolId && it.apiBase == entry.apiBase && it.userId == uid
        }
        storage.put(KEY_ACCOUNTS, json.encodeToString(ListSerializer(SavedAccount.serializer()), others + entry))
    }

    /** Supprime un compte memorise de la liste de switch. La session active reste intacte. */
    fun removeSavedAccount(account: SavedAccount) {
        val others = getSavedAccounts().filterNot {
            it.schoolId == account.schoolId && it.apiBase == account.apiBase && it.userId == account.userId
        }
        storage.put(KEY_ACCOUNTS, json.encodeToString(ListSerializer(SavedAccount.serializer()), others))
    }

    /** Bascule vers un compte memorise SANS re-saisie : restaure config + session. */
    fun restoreSavedAccount(account: SavedAccount) {
        val entry = getSavedAccounts().firstOrNull {
            it.schoolId == account.schoolId && it.apiBase == account.apiBase && it.userId == account.userId
        } ?: error("Compte non enregistré")
        val school = json.decodeFromString(SchoolConfig.serializer(), entry.schoolConfig)
        clearSession()   // vide les donnees du compte precedent
        setSchoolConfigJson(entry.schoolConfig)
        setLicenseKey(school.cleLicence)
        setJwtToken(entry.accessToken)
        setRefreshToken(entry.refreshToken)
        setUserId(entry.userId)
        setUserName(entry.userName)
        setUserRole(entry.role)
        setMatricule(entry.matricule)
        setStructureScope(entry.structureScope)
    }

    /** Purge la session et les donnees liees a l'utilisateur (le secret de
     *  l'appareil d'evaluation est conserve). */
    fun clearSession() {
        _sessionRevision.update { it + 1 }
        // Retire les alertes locales de la session terminee.
        LocalNotifier().clearAlerts()
        listOf(KEY_CAN_COMPTA, KEY_IS_ROOT,
            "selected_school_year",
            KEY_JWT, KEY_REFRESH, KEY_ROLE).forEach(storage::remove)
        setStructureScope(null)
        listOf(KEY_UID, KEY_UNAME, KEY_MATRICULE, KEY_UPHOTO,
            KEY_NOTIF, KEY_NOTIF_INITIALIZED, KEY_DEVICE, KEY_NOTIF_CACHE, KEY_NOTIF_READ, KEY_MENU_CACHE,
            "teacher_schedule_cache").forEach(storage::remove)
        cacheClear()   // cache de pages
        // Dashboard memorise + session WebView.
        storage.remove(KEY_DASHBOARD_CACHE)
        storage.remove(KEY_WEB_SESSION_AT)
        storage.remove(KEY_WEB_SESSION_BASE)
        storage.remove(KEY_ACTIVE_YEAR)
        storage.remove(KEY_ACTIVE_PERIOD_CODE)
        storage.remove(KEY_ACTIVE_PERIOD_NAME)
        storage.remove(KEY_SELECTED_CHILD)
    }
    /** Efface aussi la licence et le profil ecole : retour complet au demarrage. */
    fun reset() {
        clearSession()
        listOf(KEY_LICENSE, KEY_SCHOOL, KEY_LIC_CHECK, KEY_LIC_HOST).forEach(storage::remove)
    }

    // --- Suivi des resultats par eleve ---
    fun resultsWatch(matricule: String) = storage.get("results_watch_$matricule")
    fun setResultsWatch(matricule: String, value: String) = set("results_watch_$matricule", value)

    /** Derniere version de mise a jour annoncee. */
    fun getAnnouncedUpdateCode() = storage.get("announced_update_code")?.toLongOrNull() ?: 0L
    fun setAnnouncedUpdateCode(v: Long) = set("announced_update_code", v.toString())

    private fun set(key: String, v: String?) { if (v == null) storage.remove(key) else storage.put(key, v) }
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
}
