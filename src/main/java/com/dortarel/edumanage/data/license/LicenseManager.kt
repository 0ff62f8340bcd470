/*
 * Drives first-launch setup and later license checks against one central hub: searchSchools and
 * findSchool locate an establishment, then selectSchool bootstraps it and saves the resulting
 * SchoolConfig. After that, refreshSilent, refreshSchoolInfo and the device calls work from stored
 * state. That state lives in AppPreferences (license key, last hub, last successful check time,
 * device status) and ConfigStore (the saved school configuration). The key-based calls read
 * prefs.licenseKey and return a fallback or throw when it is null. Hub requests all go to
 * DEFAULT_LICENSE_URL; only refreshSchoolInfo calls the school's own API, and URLs that isLocalUrl
 * flags are refused or ignored.
 */
package com.dortarel.edumanage.data.license

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.deviceFingerprint
import com.dortarel.edumanage.platform.platformName
import com.dortarel.edumanage.ui.nav.SchoolLink
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Gestion de la première ouverture : recherche d’école, affectation, clé de licence,
 * puis statut auprès du serveur central.
 */
class LicenseManager(
    private val prefs: AppPreferences,
    private val config: ConfigStore,
    private val http: HttpClient = defaultClient(),
) {
    /**
     * ignoreUnknownKeys lets server responses carry extra fields without failing decoding.
     * encodeDefaults makes request bodies include properties left at their default values, such as
     * the DeviceActionRequest fields that listDevices omits.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Hub de licence (recherche écoles, statut licence). */
    var serverBaseUrl: String = DEFAULT_LICENSE_URL

    /**
     * Runs at construction, so serverBaseUrl is reset to the default hub before any request is
     * made.
     */
    init {
        purgeLegacyLocalHub()
    }

    /** Remplace tout hub mémorisé local ou étranger par le hub par défaut — ne touche pas aux URL école. */
    fun purgeLegacyLocalHub() {
        // A blank or missing stored hub only resets serverBaseUrl. A stored hub that is local or
        // does not contain the default hub's host name is overwritten in prefs. In every path
        // serverBaseUrl ends at the default.
        var host = prefs.lastLicenseHost
        if (host.isNullOrBlank()) {
            serverBaseUrl = DEFAULT_LICENSE_URL
            return
        }
        if (isLocalUrl(host) || !host.contains("registry.example", ignoreCase = true)) {
            prefs.lastLicenseHost = DEFAULT_LICENSE_URL
        }
        serverBaseUrl = DEFAULT_LICENSE_URL
    }

    /** Vrai si l’une des URL de l’école pointe vers un service local. */
    fun schoolConfigIsLocal(cfg: SchoolConfig): Boolean =
        isLocalUrl(cfg.urlApi) || isLocalUrl(cfg.urlLicence) || isLocalUrl(cfg.urlPublic)

    /**
     * Holds a single entry, so the loops in searchSchools and selectSchool make one attempt and
     * report that attempt's error.
     */
    private fun bases(): List<String> = listOf(DEFAULT_LICENSE_URL)

    /**
     * Local bases are ignored. Otherwise the default hub is stored, whatever base succeeded.
     */
    private fun remember(base: String) {
        if (isLocalUrl(base)) return
        prefs.lastLicenseHost = DEFAULT_LICENSE_URL
        serverBaseUrl = DEFAULT_LICENSE_URL
    }

    /**
     * Any exception, whether network or JSON decoding, is caught per base and rethrown after the
     * loop, so callers of this method and of findSchool must handle failures.
     */
    suspend fun searchSchools(query: String, limit: Int = 100): List<SchoolHit> {
        val q = query.trim()
        var lastError: Throwable? = null
        for (base in bases()) {
            try {
                val resp = http.get("$base/api/search-schools.php") {
                    parameter("q", q)
                    parameter("limit", limit)
                }.bodyAsText().let { json.decodeFromString<SearchSchoolsResponse>(it) }
                // A response that reports failure and has no schools triggers a second query on
                // the alternate path, which sends no limit. That second result is returned even if
                // it is empty.
                if (resp.success || resp.schools.isNotEmpty()) {
                    remember(base)
                    return resp.schools
                }
                val alt = http.get("$base/search-schools") {
                    parameter("q", q)
                }.bodyAsText().let { json.decodeFromString<SearchSchoolsResponse>(it) }
                remember(base)
                return alt.schools
            } catch (e: Throwable) {
                lastError = e
            }
        }
        throw lastError ?: IllegalStateException("Serveur de licence injoignable")
    }

    /** École d'un lien `edumanage://open?school=<url>` : parmi les établissements récents, sinon au hub, même adresse publique. */
    suspend fun findSchool(code: String): SchoolHit? {
        // Only hits with a non-blank public URL are compared, using SchoolLink.matches.
        fun match(hits: List<SchoolHit>) = hits.firstOrNull { it.urlPublic.isNotBlank() && SchoolLink.matches(code, it.urlPublic) }
        return match(prefs.getRecentSchools()) ?: match(searchSchools(code.substringAfter("://").substringBefore('/')))
    }

    /**
     * Sends the school id with this device's fingerprint and platform name. On any failure the
     * error is wrapped in Result.failure instead of being thrown.
     */
    suspend fun selectSchool(schoolId: Int): Result<SchoolConfig> {
        var lastError: Throwable? = null
        for (base in bases()) {
            try {
                val resp = http.post("$base/api/school-bootstrap.php") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        json.encodeToString(
                            BootstrapRequest.serializer(),
                            BootstrapRequest(schoolId, deviceFingerprint(), platformName()),
                        ),
                    )
                }.bodyAsText().let { json.decodeFromString<BootstrapResponse>(it) }
                // error() throws an IllegalStateException that the catch below turns into the
                // returned failure. A blank or local API URL is rejected even when success is
                // true.
                if (!resp.success || resp.urlApi.isBlank() || isLocalUrl(resp.urlApi)) {
                    error(resp.message ?: "Cet établissement n’est pas encore disponible.")
                }
                remember(DEFAULT_LICENSE_URL)
                // Missing fields take defaults: ecoleId falls back to the requested id (42 becomes
                // "42"), license status to "active", amount due to 0.0 and currency to "USD".
                // urlLicence is always the default hub.
                val cfg = SchoolConfig(
                    ecoleId = resp.ecoleId.ifBlank { schoolId.toString() },
                    ecoleNom = resp.ecoleNom,
                    urlPublic = resp.urlPublic,
                    urlApi = resp.urlApi,
                    urlLicence = DEFAULT_LICENSE_URL,
                    cleLicence = resp.cleLicence,
                    modulesActifs = resp.modulesActifs,
                    logoUrl = resp.logoUrl,
                    city = resp.city,
                    licenseStatus = resp.license?.status ?: "active",
                    licenseType = resp.license?.type ?: "",
                    licenseExpiresAt = resp.license?.expiresAt ?: "",
                    licenseAmountDue = resp.license?.amountDue ?: 0.0,
                    licenseCurrency = resp.license?.currency ?: "USD",
                )
                config.save(cfg)
                // This timestamp is what refreshSilent's offline grace window measures from.
                prefs.lastLicenseCheck = Clock.System.now().toEpochMilliseconds()
                return Result.success(cfg)
            } catch (e: Throwable) {
                lastError = e
            }
        }
        return Result.failure(lastError ?: IllegalStateException("Impossible de charger l'établissement"))
    }

    /**
     * Returns null when no config is stored or any step throws. Returns the current config
     * unchanged when it has no API URL or the server reports failure.
     */
    suspend fun refreshSchoolInfo(): SchoolConfig? {
        return try {
            val current = config.load() ?: return null
            if (current.urlApi.isBlank()) return current
            val resp = http.get("${current.urlApi.trimEnd('/')}/public/school-info.php")
                .bodyAsText()
                .let { json.decodeFromString<SchoolInfoResponse>(it) }
            if (!resp.success) return current
            // Blank server values keep the stored ones. A logo is accepted only if it starts with
            // http and is not local.
            val updated = current.copy(
                ecoleNom = resp.name.ifBlank { current.ecoleNom },
                logoUrl = resp.logoUrl.takeIf { it.startsWith("http", ignoreCase = true) && !isLocalUrl(it) }
                    ?: current.logoUrl,
                city = resp.city.ifBlank { current.city },
            )
            // Data-class equality means storage is written only when a field actually changed.
            if (updated != current) config.save(updated)
            updated
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Never throws: network or decoding failures fall into the offline branch.
     */
    suspend fun refreshSilent(): LicenseResult {
        val key = prefs.licenseKey ?: return LicenseResult(LicenseStatus.INVALID, "Aucune école", null)
        return try {
            val resp = http.post("${resolveServer()}/api/app-license-status.php") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(StatusRequest.serializer(), StatusRequest(key)))
            }.bodyAsText().let { json.decodeFromString<AppLicenseStatusResponse>(it) }
            // The mapping depends on both ok and status. ok with "grace" gives ACTIVE, while
            // not-ok with "grace" falls to EXPIRED. ok with an unlisted status such as "suspended"
            // gives ACTIVE.
            val status = when {
                resp.ok && resp.status in setOf("active", "grace") -> LicenseStatus.ACTIVE
                resp.status == "expired" -> LicenseStatus.EXPIRED
                resp.status == "invalid" -> LicenseStatus.INVALID
                resp.ok -> LicenseStatus.ACTIVE
                else -> LicenseStatus.EXPIRED
            }
            // Only an ACTIVE result renews the check time. The raw server status is still written
            // to the config for every successful response.
            if (status == LicenseStatus.ACTIVE) prefs.lastLicenseCheck = Clock.System.now().toEpochMilliseconds()
            config.updateLicense(resp.status, resp.expiresAt, resp.amountDue, resp.currency)
            LicenseResult(status, resp.message, null, resp)
        } catch (_: Throwable) {
            // Hors-ligne : une vérification réussie récente reste valable pendant le délai de grâce
            val last = prefs.lastLicenseCheck
            // GRACE_MS is 604,800,000 ms, seven days. A last success three days ago gives ACTIVE,
            // eight days gives UNVERIFIED, and 0 (never checked) always gives UNVERIFIED.
            val offline = last > 0 && Clock.System.now().toEpochMilliseconds() - last < GRACE_MS
            if (offline) LicenseResult(LicenseStatus.ACTIVE, "Hors-ligne", null)
            else LicenseResult(LicenseStatus.UNVERIFIED, "Serveur de licence injoignable", null)
        }
    }

    /**
     * Without a license key it returns "pending" with no usage. Network or decoding errors
     * propagate to the caller.
     */
    suspend fun registerDevice(): DeviceGate {
        val key = prefs.licenseKey ?: return DeviceGate("pending", null)
        val resp = http.post("${resolveServer()}/api/app-device.php") {
            contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    DeviceActionRequest.serializer(),
                    DeviceActionRequest(
                        action = "register",
                        licenseKey = key,
                        fingerprint = deviceFingerprint(),
                        platform = if (platformName().lowercase().startsWith("ios")) "ios" else "android",
                        deviceLabel = platformName(),
                        userId = prefs.userId ?: "",
                        userRole = prefs.userRole ?: "",
                        userName = prefs.userName ?: "",
                    ),
                ),
            )
        }.bodyAsText().let { json.decodeFromString<DeviceActionResponse>(it) }
        // The server's status string is stored as-is for later gating.
        prefs.deviceStatus = resp.status
        return DeviceGate(resp.status, resp.usage)
    }

    /**
     * Throws IllegalStateException when no license key is stored. Uses the same endpoint as
     * registration, distinguished by the "list" action.
     */
    suspend fun listDevices(): DeviceListResponse {
        val key = prefs.licenseKey ?: error("École non configurée")
        return http.post("${resolveServer()}/api/app-device.php") {
            contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    DeviceActionRequest.serializer(),
                    DeviceActionRequest(action = "list", licenseKey = key, fingerprint = deviceFingerprint()),
                ),
            )
        }.bodyAsText().let { json.decodeFromString<DeviceListResponse>(it) }
    }

    /**
     * approve selects "approve", otherwise "reject". Like listDevices, it throws without a key and
     * leaves network errors to the caller.
     */
    suspend fun decideDevice(deviceId: Int, approve: Boolean): DeviceActionResponse {
        val key = prefs.licenseKey ?: error("École non configurée")
        return http.post("${resolveServer()}/api/app-device.php") {
            contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    DeviceActionRequest.serializer(),
                    DeviceActionRequest(
                        action = if (approve) "approve" else "reject",
                        licenseKey = key,
                        fingerprint = deviceFingerprint(),
                        deviceId = deviceId,
                    ),
                ),
            )
        }.bodyAsText().let { json.decodeFromString<DeviceActionResponse>(it) }
    }

    /**
     * Every status and device call goes to the default hub constant.
     */
    private fun resolveServer(): String = DEFAULT_LICENSE_URL

    /**
     * raw is null in every result built here. snapshot is set only when the server answered and
     * decoding succeeded.
     */
    data class LicenseResult(
        val status: LicenseStatus,
        val message: String?,
        val raw: VerifyResponse?,
        val snapshot: AppLicenseStatusResponse? = null,
    )

    /**
     * usage is null when no license key is stored.
     */
    data class DeviceGate(val status: String, val usage: UsageStats?)

    companion object {
        const val DEFAULT_LICENSE_URL = "https://registry.example"
        private const val GRACE_MS = 7L * 24 * 3600 * 1000
        fun isLocalUrl(url: String): Boolean {
            val u = url.lowercase()
            return u.contains("10.0.2.2") ||
                u.contains("127.0.0.1") ||
                u.contains("localhost") ||
                u.contains(".local/") ||
                u.endsWith(".local")
        }

        /**
         * With expectSuccess = false, non-2xx responses do not throw here; their bodies go on to
         * JSON decoding, which throws if they do not fit. Connect times out at 12 s, and request
         * and socket at 20 s.
         */
        fun defaultClient(): HttpClient = HttpClient {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            install(HttpTimeout) {
                connectTimeoutMillis = 12_000
                requestTimeoutMillis = 20_000
                socketTimeoutMillis = 20_000
            }
            expectSuccess = false
        }
    }
}
