/*
 * Keeps the app's settings, session data and caches as string values under fixed keys in a
 * PreferenceStorage, with typed properties that convert on each read and write. Nullable
 * properties go through the private set helper, so assigning null deletes the key. Boolean flags
 * are stored as "1" or "0", and a few are deleted instead of being set false. clearSession wipes
 * user-bound data and bumps sessionRevision, and reset also drops the license and school profile.
 * Recent schools and saved accounts are kept as JSON lists, and restoreSavedAccount rebuilds a
 * session from one saved entry.
 */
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
    /**
     * These strings are the stored key names, so renaming one orphans values already saved on
     * devices. clearSession spells "selected_school_year" as a literal that equals
     * KEY_SELECTED_YEAR.
     */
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

    /**
     * reset removes this key, but clearSession leaves it; restoreSavedAccount sets it from the
     * saved school config's cleLicence.
     */
    var licenseKey: String?
        get() = storage.get(KEY_LICENSE)
        set(v) = set(KEY_LICENSE, v)

    /**
     * The raw JSON of the school profile. isConfigured tests it for blankness, and
     * saveCurrentAccount and restoreSavedAccount decode it as SchoolConfig.
     */
    var schoolConfigJson: String?
        get() = storage.get(KEY_SCHOOL)
        set(v) = set(KEY_SCHOOL, v)

    var brandingJson: String?
        get() = storage.get("app_branding")
        set(v) = set("app_branding", v)

    /**
     * isLoggedIn depends only on this value being non-blank. clearSession removes it together with
     * the refresh token and role.
     */
    var jwtToken: String?
        get() = storage.get(KEY_JWT)
        set(v) = set(KEY_JWT, v)

    var refreshToken: String?
        get() = storage.get(KEY_REFRESH)
        set(v) = set(KEY_REFRESH, v)

    var userRole: String?
        get() = storage.get(KEY_ROLE)
        set(v) = set(KEY_ROLE, v)

    /**
     * The getter reads the in-memory flow, not storage. The setter persists first, then publishes,
     * so structureScopeFlow collectors see every change made through this property. Null removes
     * the stored key and emits null.
     */
    var structureScope: Int?
        get() = _structureScope.value
        set(v) {
            set(KEY_STRUCTURE_SCOPE, v?.toString())
            _structureScope.value = v
        }

    /** Flux réactif du périmètre. */
    private val _structureScope = MutableStateFlow(storage.get(KEY_STRUCTURE_SCOPE)?.toIntOrNull())
    /**
     * Seeded once at construction from storage. A missing or non-numeric stored value starts as
     * null. Writes through rawPut to the same key reach storage but not this flow.
     */
    val structureScopeFlow: StateFlow<Int?> = _structureScope.asStateFlow()

    /**
     * userId also scopes readCache and writeCache, so changing it switches which per-account cache
     * entries are visible.
     */
    var userId: String? get() = storage.get(KEY_UID); set(v) = set(KEY_UID, v)
    var userName: String? get() = storage.get(KEY_UNAME); set(v) = set(KEY_UNAME, v)
    var matricule: String? get() = storage.get(KEY_MATRICULE); set(v) = set(KEY_MATRICULE, v)
    /** Photo de profil. */
    var userPhoto: String? get() = storage.get(KEY_UPHOTO); set(v) = set(KEY_UPHOTO, v)
    /**
     * A missing or non-numeric value reads as 0. The setter always writes the number and never
     * deletes the key.
     */
    var lastNotifId: Int
        get() = storage.get(KEY_NOTIF)?.toIntOrNull() ?: 0
        set(v) = storage.put(KEY_NOTIF, v.toString())
    /** True une fois le curseur de notifications initialise. */
    var notifInitialized: Boolean
        get() = storage.get(KEY_NOTIF_INITIALIZED) == "1"
        set(v) = set(KEY_NOTIF_INITIALIZED, if (v) "1" else null)
    /**
     * Epoch-style counter that defaults to 0L when absent. reset removes it together with
     * lastLicenseHost, so the check timestamp and its host are cleared as a pair.
     */
    var lastLicenseCheck: Long
        get() = storage.get(KEY_LIC_CHECK)?.toLongOrNull() ?: 0L
        set(v) = storage.put(KEY_LIC_CHECK, v.toString())
    /** Hote pour lequel le cache de licence (KEY_LIC_CHECK) a ete valide. */
    var lastLicenseHost: String?
        get() = storage.get(KEY_LIC_HOST)
        set(v) = set(KEY_LIC_HOST, v)
    /** Statut de l'appareil serialise. */
    var deviceStatus: String?
        get() = storage.get(KEY_DEVICE)
        set(v) = set(KEY_DEVICE, v)
    /** Cache JSON des notifications. */
    var notificationsCache: String?
        get() = storage.get(KEY_NOTIF_CACHE)
        set(v) = set(KEY_NOTIF_CACHE, v)
    /** Cache JSON du payload de menu. */
    var menuCache: String?
        get() = storage.get(KEY_MENU_CACHE)
        set(v) = set(KEY_MENU_CACHE, v)

    // --- Acces brut par cle ---
    fun rawGet(key: String): String? = storage.get(key)
    /**
     * Passing null removes the key, as with the typed nullable properties.
     */
    fun rawPut(key: String, value: String?) = set(key, value)

    // Cache par utilisateur : chaque cle est isolee par compte ; sans utilisateur
    // connecte, rien n'est lu ni ecrit.
    private fun scopedKey(key: String) = userId?.let { "cache_${it}_$key" }
    /**
     * Keys are prefixed with the current userId. For user "42" and key "menu", the stored key is
     * "cache_42_menu". With no userId, reads return null and writes do nothing. clearSession does
     * not list these keys, so each account's entries stay in storage after logout.
     */
    fun readCache(key: String): String? = scopedKey(key)?.let { storage.get(it) }
    fun writeCache(key: String, value: String) { scopedKey(key)?.let { storage.put(it, value) } }

    // --- Cache de pages : index des cles (separees par '|') pour purge a la deconnexion. ---
    private fun cacheIdxKey() = "evcache__index"
    /**
     * Reads the prefixed entry directly without consulting the index.
     */
    fun cacheGet(key: String): String? = storage.get("evcache_$key")
    /**
     * The index is one string of keys joined by '|'. Parsing it into an insertion-ordered set
     * drops duplicates, so the index is rewritten only when the key is new. With index "a|b",
     * putting "c" gives "a|b|c", while putting "a" again only overwrites the value.
     */
    fun cachePut(key: String, value: String) {
        set("evcache_$key", value)
        val keys = (storage.get(cacheIdxKey()) ?: "").split('|').filter { it.isNotBlank() }.toMutableSet()
        if (keys.add(key)) set(cacheIdxKey(), keys.joinToString("|"))
    }
    /**
     * Removes every indexed "evcache_" entry, then the index itself. clearSession calls this on
     * logout.
     */
    fun cacheClear() {
        (storage.get(cacheIdxKey()) ?: "").split('|').filter { it.isNotBlank() }
            .forEach { storage.remove("evcache_$it") }
        storage.remove(cacheIdxKey())
    }

    /** Emploi du temps enseignant en cache (JSON). */
    var teacherScheduleCache: String?
        get() = storage.get("teacher_schedule_cache")
        set(v) = set("teacher_schedule_cache", v)

    /** Pages sans equivalent natif. */
    var nativePagesUnsupported: String?
        get() = storage.get("native_pages_unsupported")
        set(v) = set("native_pages_unsupported", v)

    /** Dernier payload de tableau de bord (JSON). */
    var dashboardCache: String?
        get() = storage.get(KEY_DASHBOARD_CACHE)
        set(v) = set(KEY_DASHBOARD_CACHE, v)
    /** Horodatage de la session WebView. */
    var webSessionAt: Long
        get() = storage.get(KEY_WEB_SESSION_AT)?.toLongOrNull() ?: 0L
        set(v) = storage.put(KEY_WEB_SESSION_AT, v.toString())

    /** Base API de la session WebView. */
    var webSessionBase: String?
        get() = storage.get(KEY_WEB_SESSION_BASE)
        set(v) = set(KEY_WEB_SESSION_BASE, v)

    // --- Verrouillage par PIN ---
    var appLockEnabled: Boolean
        get() = storage.get(KEY_LOCK_ENABLED) == "1"
        set(v) = storage.put(KEY_LOCK_ENABLED, if (v) "1" else "0")
    /**
     * The PIN hash and its salt are stored separately. Either one set to null deletes its key.
     */
    var appLockPinHash: String? get() = storage.get(KEY_LOCK_HASH); set(v) = set(KEY_LOCK_HASH, v)
    var appLockPinSalt: String? get() = storage.get(KEY_LOCK_SALT); set(v) = set(KEY_LOCK_SALT, v)
    /**
     * Stored as "1" or "0". Absent reads as false, the same as appLockEnabled.
     */
    var appLockBiometric: Boolean
        get() = storage.get(KEY_LOCK_BIO) == "1"
        set(v) = storage.put(KEY_LOCK_BIO, if (v) "1" else "0")

    /** Délai (minutes) avant le verrouillage. */
    var appLockDelayMinutes: Int
        get() = storage.get("app_lock_delay_min")?.toIntOrNull() ?: 0
        set(v) = storage.put("app_lock_delay_min", v.toString())

    /** Préférence d'interface. */
    var interfaceMode: String
        get() = storage.get("interface_mode") ?: ""
        set(v) = storage.put("interface_mode", v)

    /** Historique d'ouverture des fonctions. */
    var menuUsage: String
        get() = storage.get("menu_usage") ?: ""
        set(v) = storage.put("menu_usage", v)
    /** Messages de support (JSON). */
    var supportMessages: String
        get() = storage.get("support_messages") ?: ""
        set(v) = storage.put("support_messages", v)
    /** Relancer l'application après une mise à jour. */
    var relaunchAfterUpdate: Boolean
        get() = storage.get("relaunch_after_update") == "1"
        set(v) = storage.put("relaunch_after_update", if (v) "1" else "0")
    /** Mode Évaluations, persisté entre les lancements. */
    var evaluationsMode: String
        get() = storage.get("evaluations_mode") ?: ""
        set(v) = storage.put("evaluations_mode", v)
    /** L'invite d'exemption d'économie d'énergie a déjà été affichée. */
    var batteryPromptShown: Boolean
        get() = storage.get("battery_prompt_shown") == "1"
        set(v) = storage.put("battery_prompt_shown", if (v) "1" else "0")
    /** Garde l'écran éveillé. Actif par défaut. */
    var sleepGuardEnabled: Boolean
        get() = storage.get(KEY_SLEEP_GUARD) != "0"
        set(v) = storage.put(KEY_SLEEP_GUARD, if (v) "1" else "0")
    /** Année scolaire sélectionnée. */
    var selectedSchoolYear: String?
        get() = storage.get(KEY_SELECTED_YEAR)
        set(v) = set(KEY_SELECTED_YEAR, v)
    /** Thème manuel : system/light/dark. */
    var themeMode: String
        get() = (storage.get(KEY_THEME_MODE) ?: "system").trim().lowercase()
            .takeIf { it in setOf("system", "light", "dark") } ?: "system"
        set(v) {
            // Same normalization as the getter, so stored values are always one of the three
            // modes. For example, " Dark " is saved as "dark", and "blue" falls back to "system".
            val normalized = v.trim().lowercase().takeIf { it in setOf("system", "light", "dark") } ?: "system"
            set(KEY_THEME_MODE, normalized)
        }
    /** Enfant selectionne. */
    var selectedChildMatricule: String?
        get() = storage.get(KEY_SELECTED_CHILD)
        set(v) = set(KEY_SELECTED_CHILD, v)

    /** Etablissements consultes/selectionnes recemment, dedupes et limites a 6. */
    fun getRecentSchools(): List<SchoolHit> = storage.get(KEY_RECENT_SCHOOLS)?.let {
        // A missing key or a stored list that fails to decode gives an empty list rather than an
        // exception.
        runCatching { json.decodeFromString(ListSerializer(SchoolHit.serializer()), it) }.getOrNull()
    }.orEmpty()

    fun rememberRecentSchool(hit: SchoolHit) {
        // The new hit goes first, any older entry with the same id is dropped, and the list is
        // capped at 6. From [A,B,C,D,E,F], remembering C gives [C,A,B,D,E,F], and remembering a
        // new G gives [G,A,B,C,D,E].
        val next = (listOf(hit) + getRecentSchools().filterNot { it.id == hit.id }).take(6)
        storage.put(KEY_RECENT_SCHOOLS, json.encodeToString(ListSerializer(SchoolHit.serializer()), next))
    }

    /** Annee et periode actives. */
    var activeSchoolYear: String? get() = storage.get(KEY_ACTIVE_YEAR); set(v) = set(KEY_ACTIVE_YEAR, v)
    var activePeriodCode: String? get() = storage.get(KEY_ACTIVE_PERIOD_CODE); set(v) = set(KEY_ACTIVE_PERIOD_CODE, v)
    var activePeriodName: String? get() = storage.get(KEY_ACTIVE_PERIOD_NAME); set(v) = set(KEY_ACTIVE_PERIOD_NAME, v)

    /** Privileges de l'utilisateur. */
    var canCompta: Boolean
        get() = storage.get(KEY_CAN_COMPTA) == "1"
        set(v) = storage.put(KEY_CAN_COMPTA, if (v) "1" else "0")
    /**
     * Read-only view; the flag is written only through setRoot. clearSession removes it together
     * with canCompta.
     */
    val isRoot get() = storage.get(KEY_IS_ROOT) == "1"
    fun setRoot(v: Boolean) = storage.put(KEY_IS_ROOT, if (v) "1" else "0")

    /** Version de mise a jour ignoree par l'utilisateur. */
    var dismissedUpdateCode: Long
        get() = storage.get(KEY_DISMISSED_UPDATE)?.toLongOrNull() ?: 0L
        set(v) = storage.put(KEY_DISMISSED_UPDATE, v.toString())
    /**
     * Defaults to enabled: only an explicit "0" turns it off. The mobile-data variant below
     * defaults to disabled.
     */
    var autoUpdate: Boolean
        get() = storage.get(KEY_AUTO_UPDATE) != "0"
        set(enabled) = storage.put(KEY_AUTO_UPDATE, if (enabled) "1" else "0")
    var autoUpdateMobileData: Boolean
        get() = storage.get(KEY_AUTO_UPDATE_MOBILE) == "1"
        set(enabled) = storage.put(KEY_AUTO_UPDATE_MOBILE, if (enabled) "1" else "0")
    /**
     * This code, readyUpdatePath and readyUpdateName are separate keys. Each one must be written
     * on its own, and none of them is touched by clearSession or reset.
     */
    var readyUpdateCode: Long
        get() = storage.get(KEY_READY_UPDATE_CODE)?.toLongOrNull() ?: 0L
        set(v) = storage.put(KEY_READY_UPDATE_CODE, v.toString())
    var readyUpdatePath: String?
        get() = storage.get(KEY_READY_UPDATE_PATH)
        set(v) = set(KEY_READY_UPDATE_PATH, v)
    var readyUpdateName: String?
        get() = storage.get(KEY_READY_UPDATE_NAME)
        set(v) = set(KEY_READY_UPDATE_NAME, v)

    /** Ids de notifications deja lues, separes par virgule. */
    var readNotifIds: Set<Int>
        get() = storage.get(KEY_NOTIF_READ)?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()
        set(ids) {
            // Borne la taille : conserve les 300 plus grands ids.
            storage.put(KEY_NOTIF_READ, ids.sortedDescending().take(300).joinToString(","))
        }
    /**
     * A blank string counts as not configured, and the same holds for isLoggedIn with the token.
     */
    val isConfigured: Boolean get() = !schoolConfigJson.isNullOrBlank()
    val isLoggedIn: Boolean get() = !jwtToken.isNullOrBlank()

    /**
     * Turning the setting off deletes the key instead of storing "0"; absent reads as false.
     */
    var notifQuietHours: Boolean
        get() = storage.get(KEY_NOTIF_QUIET) == "1"
        set(v) = set(KEY_NOTIF_QUIET, if (v) "1" else null)

    // --- Session evaluateur ---
    private val _sessionRevision = MutableStateFlow(0L)
    /**
     * Starts at 0 for each instance and is not persisted. clearSession and clearEvaluatorSession
     * increment it, giving collectors a signal that the session ended.
     */
    val sessionRevision: StateFlow<Long> = _sessionRevision.asStateFlow()
    /**
     * Presence of a non-blank token is what makes isEvaluator true.
     */
    var evaluatorToken: String?
        get() = storage.get(KEY_EVAL_TOKEN)
        set(v) = set(KEY_EVAL_TOKEN, v)
    var evaluatorDeviceSecret: String?
        get() = storage.get(KEY_EVAL_DEVICE)
        set(v) = set(KEY_EVAL_DEVICE, v)
    var evaluatorName: String?
        get() = storage.get(KEY_EVAL_NAME)
        set(v) = set(KEY_EVAL_NAME, v)
    val isEvaluator: Boolean get() = !evaluatorToken.isNullOrBlank()
    /** Ferme la session evaluateur (le secret de l'appareil est conserve). */
    fun clearEvaluatorSession() {
        // The device secret is left in place. clearSession also keeps all three evaluator keys.
        storage.remove(KEY_EVAL_TOKEN); storage.remove(KEY_EVAL_NAME)
        _sessionRevision.update { it + 1 }
    }

    // --- Comptes memorises (changement de compte) ---
    val savedAccounts: List<SavedAccount> get() = storage.get(KEY_ACCOUNTS)?.let {
        // Decoding failure or a missing key yields an empty list, so a malformed stored list hides
        // all saved accounts.
        runCatching { json.decodeFromString(ListSerializer(SavedAccount.serializer()), it) }.getOrNull()
    }.orEmpty()

    /** Memorise la session courante comme compte selectionnable (remplace le meme). Android uniquement. */
    fun saveCurrentAccount() {
        // Returns without saving unless the platform name starts with "android-". It also returns
        // when the school config, userId, access token or refresh token is missing.
        if (!platformName().startsWith("android-")) return
        val schoolJson = schoolConfigJson ?: return
        // A school config that does not decode also ends the call silently, with no entry written.
        val school = runCatching { json.decodeFromString(SchoolConfig.serializer(), schoolJson) }.getOrNull() ?: return
        val uid = userId ?: return
        val jwt = jwtToken ?: return
        val refresh = refreshToken ?: return
        // A missing user name or role is stored as an empty string, while matricule and
        // structureScope keep their nulls.
        val entry = SavedAccount(schoolJson, school.ecoleId, school.ecoleNom, school.apiBase,
            uid, userName.orEmpty(), userRole.orEmpty(), jwt, refresh, matricule, structureScope)
        // An account is identified by school id, API base and user id together. The replaced entry
        // is appended, so saving an existing account moves it to the end of the list.
        val others = savedAccounts.filterNot {
            it.schoolId == entry.schoolId && it.apiBase == entry.apiBase && it.userId == uid
        }
        storage.put(KEY_ACCOUNTS, json.encodeToString(ListSerializer(SavedAccount.serializer()), others + entry))
    }

    /** Supprime un compte memorise de la liste de switch. La session active reste intacte. */
    fun removeSavedAccount(account: SavedAccount) {
        // Matches on the same three-part identity as saveCurrentAccount. The list is rewritten
        // even when nothing matched.
        val others = savedAccounts.filterNot {
            it.schoolId == account.schoolId && it.apiBase == account.apiBase && it.userId == account.userId
        }
        storage.put(KEY_ACCOUNTS, json.encodeToString(ListSerializer(SavedAccount.serializer()), others))
    }

    /** Bascule vers un compte memorise SANS re-saisie : restaure config + session. */
    fun restoreSavedAccount(account: SavedAccount) {
        // Looks up the stored entry by identity and restores from that stored copy, not from the
        // fields of the argument. Throws IllegalStateException when no saved entry matches.
        val entry = savedAccounts.firstOrNull {
            it.schoolId == account.schoolId && it.apiBase == account.apiBase && it.userId == account.userId
        } ?: error("Compte non enregistré")
        // Decoding happens before clearSession, so a malformed saved config throws while the
        // current session is still intact.
        val school = json.decodeFromString(SchoolConfig.serializer(), entry.schoolConfig)
        // Wipes the previous user's data before the saved values are written back. userPhoto and
        // the other cleared caches are not restored here.
        clearSession()   // vide les donnees du compte precedent
        schoolConfigJson = entry.schoolConfig
        licenseKey = school.cleLicence
        jwtToken = entry.accessToken
        refreshToken = entry.refreshToken
        userId = entry.userId
        userName = entry.userName
        userRole = entry.role
        matricule = entry.matricule
        // Goes through the property setter, so structureScopeFlow emits the restored scope.
        structureScope = entry.structureScope
    }

    /** Purge la session et les donnees liees a l'utilisateur (le secret de
     *  l'appareil d'evaluation est conserve). */
    fun clearSession() {
        // Incremented before any key is removed.
        _sessionRevision.update { it + 1 }
        // Retire les alertes locales de la session terminee.
        LocalNotifier().clearAlerts()
        // Removes the privilege flags, the selected school year and the tokens and role;
        // isLoggedIn turns false once the access token is gone.
        listOf(KEY_CAN_COMPTA, KEY_IS_ROOT,
            "selected_school_year",
            KEY_JWT, KEY_REFRESH, KEY_ROLE).forEach(storage::remove)
        // Uses the setter instead of storage.remove so structureScopeFlow also emits null.
        structureScope = null
        // Removes the user identity, the notification cursor and caches, and the device status.
        listOf(KEY_UID, KEY_UNAME, KEY_MATRICULE, KEY_UPHOTO,
            KEY_NOTIF, KEY_NOTIF_INITIALIZED, KEY_DEVICE, KEY_NOTIF_CACHE, KEY_NOTIF_READ, KEY_MENU_CACHE,
            "teacher_schedule_cache").forEach(storage::remove)
        // The page cache index and its entries are user data too, so they are purged here as well.
        cacheClear()   // cache de pages
        // Dashboard memorise + session WebView.
        storage.remove(KEY_DASHBOARD_CACHE)
        storage.remove(KEY_WEB_SESSION_AT)
        storage.remove(KEY_WEB_SESSION_BASE)
        // The active year, period and selected child are dropped here. The license, school config,
        // lock settings, theme, recent schools, saved accounts and evaluator keys stay.
        storage.remove(KEY_ACTIVE_YEAR)
        storage.remove(KEY_ACTIVE_PERIOD_CODE)
        storage.remove(KEY_ACTIVE_PERIOD_NAME)
        storage.remove(KEY_SELECTED_CHILD)
    }
    /** Efface aussi la licence et le profil ecole : retour complet au demarrage. */
    fun reset() {
        // Runs the full session purge first, then removes the license key, school profile and
        // license check cache, which makes isConfigured false.
        clearSession()
        listOf(KEY_LICENSE, KEY_SCHOOL, KEY_LIC_CHECK, KEY_LIC_HOST).forEach(storage::remove)
    }

    // --- Suivi des resultats par eleve ---
    fun resultsWatch(matricule: String) = storage.get("results_watch_$matricule")
    /**
     * Keyed per matricule, and neither clearSession nor reset removes these entries.
     */
    fun setResultsWatch(matricule: String, value: String) = set("results_watch_$matricule", value)

    /** Derniere version de mise a jour annoncee. */
    var announcedUpdateCode: Long
        get() = storage.get("announced_update_code")?.toLongOrNull() ?: 0L
        set(v) = set("announced_update_code", v.toString())

    /**
     * The single place that maps null to deletion. Properties that call storage.put directly never
     * delete their key.
     */
    private fun set(key: String, v: String?) { if (v == null) storage.remove(key) else storage.put(key, v) }
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode. It is used only inside
     * methods, which run after construction has initialized it.
     */
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
}
