/*
 * The school API client and its shared helpers. EduApiClient sends every call to the apiBase of
 * the stored SchoolConfig with the bearer token kept in AppPreferences, renews that token once on a
 * 401, passes a `license_blocked` answer to AccessEvents and turns other failures into
 * ApiHttpException inside a Result. A lenient Json decoder turns a body string into an AccessBlock
 * that is passed to AccessEvents, and notifications are copied with cleaned text.
 */
package com.dortarel.edumanage.data.network

import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.license.AccessBlock
import com.dortarel.edumanage.data.license.AccessEvents
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.cleanNotificationText
import com.dortarel.edumanage.platform.platformName
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

internal const val LICENSE_BLOCKED = "license_blocked"
internal const val ACCESS_PAUSED_MESSAGE =
    "Service momentanément indisponible. Vos données sont conservées."

// Tolérant : ignore les champs inconnus et remplace les valeurs invalides par les valeurs par défaut.
private val accessJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    isLenient = true
    explicitNulls = false
}

internal fun reportAccessBlock(body: String) {
    // A body that fails to decode still yields a default AccessBlock, so blocked is always called.
    val block = accessJson
        .runCatching { decodeFromString<AccessBlock>(body) }
        .getOrDefault(AccessBlock())
    AccessEvents.blocked(block)
}

/**
 * Returns a copy with title and body cleaned; other fields are unchanged.
 */
internal fun NotificationDto.cleaned(): NotificationDto =
    copy(titre = cleanNotificationText(titre), corps = cleanNotificationText(corps))

/** Expirations de session (jeton refusé et non renouvelable) ; l'app revient alors au login. */
object SessionEvents {
    private val _expired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val expired: SharedFlow<Unit> = _expired.asSharedFlow()
    internal fun expire() { _expired.tryEmit(Unit) }
}

/** Valeur Kotlin → JSON pour les corps de requête (nombres, textes, booléens, listes, maps). */
private fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> JsonPrimitive(value.toString())
}

/** Corps JSON ; les champs null ne sont pas envoyés. */
private fun jsonOf(vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(fields.filter { it.second != null }.associate { (k, v) -> k to toJson(v) })

/**
 * Client de l'API mobile de l'école : chemins relatifs à l'apiBase du [SchoolConfig] enregistré,
 * jeton et utilisateur dans [AppPreferences].
 */
class EduApiClient(
    private val prefs: AppPreferences,
    private val config: ConfigStore,
    private val http: HttpClient = defaultClient(),
) {
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        explicitNulls = false
        encodeDefaults = true
    }

    // ── Socle ────────────────────────────────────────────────────────────

    /** Racine de l'API de l'école ("" sans école configurée). */
    fun apiRoot(): String = config.load()?.apiBase.orEmpty()

    /**
     * GET (sans [body]) ou POST (JSON ou multipart) ; renvoie le corps JSON. Un 401 renouvelle le
     * jeton une fois puis rejoue l'appel ; `license_blocked` va à [reportAccessBlock].
     */
    private suspend fun call(
        path: String,
        query: Map<String, Any?> = emptyMap(),
        body: Any? = null,
        retry: Boolean = true,
        token: String? = prefs.jwtToken,
    ): JsonElement {
        val base = config.load()?.apiBase ?: throw IllegalStateException("École non configurée")
        val response = http.request(base + path) {
            method = if (body == null) HttpMethod.Get else HttpMethod.Post
            token?.let { bearerAuth(it) }
            query.forEach { (k, v) -> if (v != null) parameter(k, v) }
            when (body) {
                is JsonElement -> { contentType(ContentType.Application.Json); setBody(body.toString()) }
                is MultiPartFormDataContent -> setBody(body)
            }
        }
        val status = response.status.value
        val raw = response.bodyAsText()
        if (status == 401 && retry && prefs.isLoggedIn) {
            if (refreshSession()) return call(path, query, body, retry = false)
            SessionEvents.expire()
        }
        val element = runCatching { json.parseToJsonElement(raw) }.getOrNull()
        if (((element as? JsonObject)?.get("error") as? JsonPrimitive)?.content == LICENSE_BLOCKED) {
            reportAccessBlock(raw)
            throw ApiHttpException(status, ACCESS_PAUSED_MESSAGE, LICENSE_BLOCKED)
        }
        if (!response.status.isSuccess() || element == null) throw parseApiHttpException(status, raw, json)
        return element
    }

    /** Comme [runCatching], mais l'annulation est propagée. */
    private inline fun <T> attempt(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): Result<T> =
        attempt { json.decodeFromJsonElement<T>(call(path, query.toMap())) }

    private suspend inline fun <reified T> post(path: String, vararg fields: Pair<String, Any?>): Result<T> =
        attempt { json.decodeFromJsonElement<T>(call(path, body = jsonOf(*fields))) }

    private suspend inline fun <reified T> send(path: String, body: JsonElement): Result<T> =
        attempt { json.decodeFromJsonElement<T>(call(path, body = body)) }

    private inline fun <reified B> body(value: B): JsonElement = json.encodeToJsonElement(value)

    private inline fun <reified T> cached(raw: String?): T? =
        raw?.let { runCatching { json.decodeFromString<T>(it) }.getOrNull() }

    /** Appels des modules (finance, portail …) lus en JsonObject par les extensions. */
    suspend fun moduleGet(path: String, params: Map<String, String> = emptyMap()): Result<JsonObject> =
        attempt { call(path, params).jsonObject }

    suspend fun modulePost(path: String, body: JsonObject): Result<JsonObject> =
        attempt { call(path, body = body).jsonObject }

    // ── Connexion et session ─────────────────────────────────────────────

    suspend fun login(request: LoginRequest): Result<AuthResponse> =
        send<AuthResponse>("/auth/login.php", body(request)).onSuccess(::storeAuth)

    suspend fun parentLogin(request: ParentLoginRequest): Result<AuthResponse> =
        send<AuthResponse>("/auth/parent.php", body(request)).onSuccess(::storeAuth)

    suspend fun parentActivate(request: ParentActivateRequest): Result<ParentActivationResponse> =
        send<ParentActivationResponse>("/auth/parent.php", body(request))
            .onSuccess { storeSession(it.token, it.refresh, it.user) }

    suspend fun qrLogin(request: QrLoginRequest): Result<AuthResponse> =
        send<AuthResponse>("/auth/qr_login.php", body(request)).onSuccess(::storeAuth)

    suspend fun googleLogin(request: GoogleLoginRequest): Result<AuthResponse> =
        send<AuthResponse>("/auth/google_login.php", body(request)).onSuccess(::storeAuth)

    /** Appareil en attente d'approbation : la session est ouverte dès que l'école l'approuve. */
    suspend fun deviceApprovalStatus(pollToken: String): Result<DeviceApprovalStatus> =
        get<DeviceApprovalStatus>("/auth/device_status.php", "poll_token" to pollToken)
            .onSuccess { storeSession(it.token, it.refresh, it.user) }

    private fun storeAuth(auth: AuthResponse) {
        if (auth.isEvaluator) {
            prefs.evaluatorToken = auth.evaluatorToken
            prefs.evaluatorName = auth.user.displayName.ifBlank { auth.user.username }
            if (auth.deviceSecret.isNotBlank()) prefs.evaluatorDeviceSecret = auth.deviceSecret
        } else {
            storeSession(auth.token, auth.refresh, auth.user)
        }
    }

    /** Sans jeton (appareil en attente), rien n'est enregistré. */
    private fun storeSession(token: String, refresh: String, user: AuthUser) {
        if (token.isBlank()) return
        prefs.jwtToken = token
        prefs.refreshToken = refresh.ifBlank { null }
        storeUser(user)
        prefs.saveCurrentAccount()
    }

    private fun storeUser(user: AuthUser) {
        prefs.userId = user.id
        prefs.userName = user.displayName.ifBlank { user.username }
        prefs.userRole = user.role
        prefs.matricule = user.matricule
        prefs.structureScope = user.structureScope
        prefs.userPhoto = user.photo
    }

    private suspend fun refreshSession(): Boolean {
        val refresh = prefs.refreshToken ?: return false
        val auth = attempt {
            json.decodeFromJsonElement<AuthResponse>(call("/auth/refresh.php", body = jsonOf("refresh" to refresh), retry = false))
        }.getOrNull()
        if (auth == null || auth.token.isBlank()) return false
        prefs.jwtToken = auth.token
        if (auth.refresh.isNotBlank()) prefs.refreshToken = auth.refresh
        return true
    }

    /** La session locale est effacée aussitôt ; l'école est prévenue en arrière-plan (échecs ignorés). */
    fun logout() {
        val token = prefs.jwtToken
        val refresh = prefs.refreshToken
        prefs.clearSession()
        if (token != null) CoroutineScope(Dispatchers.IO).launch {
            runCatching { call("/auth/logout.php", body = jsonOf("refresh" to refresh), retry = false, token = token) }
        }
    }

    /** Profil courant : met à jour l'utilisateur et ses droits mémorisés. */
    suspend fun me(): Result<AuthUser> = get<MeResponse>("/auth/me.php").map { me ->
        storeUser(me.user)
        me.permissions?.let { prefs.canCompta = it.canCompta; prefs.setRoot(it.isRoot) }
        me.user
    }

    suspend fun getMe(): AuthUser? = me().getOrNull()

    suspend fun webTicket(path: String): Result<WebTicketResponse> = send("/auth/web_ticket.php", body(WebTicketRequest(path)))

    // ── Branding, menu, tableau de bord ──────────────────────────────────

    suspend fun refreshBranding(): Result<AppBranding> = get<AppBranding>("/branding.php")
        .map { it.copy(apiBase = it.apiBase.ifBlank { apiRoot() }) }
        .onSuccess { prefs.brandingJson = json.encodeToString(it) }

    fun cachedBranding(): AppBranding? = cached(prefs.brandingJson)

    /** Menu du serveur, sinon le dernier menu mémorisé (fresh = false). */
    suspend fun menuCached(): CachedMenu = get<MenuResponse>("/menu.php").fold(
        onSuccess = { prefs.menuCache = json.encodeToString(it); CachedMenu(it, true) },
        onFailure = { CachedMenu(cached(prefs.menuCache), false) },
    )

    /** (tableau de bord, en ligne) : hors ligne, le dernier tableau mémorisé pour cette requête. */
    suspend fun dashboardHomeCached(request: DashRequest): Pair<DashboardResponse?, Boolean> {
        val key = "dashboard_${request.cacheKey}"
        return get<DashboardResponse>(
            "/dashboard/home.php", "context" to request.context, "structure_id" to request.structureId,
            "section_id" to request.sectionId, "annee" to request.annee,
        ).fold(
            onSuccess = { prefs.writeCache(key, json.encodeToString(it)); it to true },
            onFailure = { cached<DashboardResponse>(prefs.readCache(key)) to false },
        )
    }

    // ── Notifications ────────────────────────────────────────────────────

    suspend fun notifications(enfant: String = "", since: Int? = null): Result<List<NotificationDto>> =
        get<NotificationsResponse>("/notifications/list.php", "enfant" to enfant.ifBlank { null }, "since" to since)
            .map { r -> r.notifications.map { it.cleaned() } }

    suspend fun notificationsCached(enfant: String = ""): CachedNotifications = notifications(enfant).fold(
        onSuccess = { prefs.notificationsCache = json.encodeToString(it); CachedNotifications(it, true) },
        onFailure = {
            CachedNotifications(cached<List<NotificationDto>>(prefs.notificationsCache).orEmpty(), false,
                it.userFacingMessage(), it !is ApiHttpException)
        },
    )

    /** Attente longue des notifications après [cursor]. */
    suspend fun notificationsStream(cursor: Int, enfant: String = ""): Result<NotificationsStreamResponse> =
        get<NotificationsStreamResponse>("/notifications/stream.php", "cursor" to cursor, "enfant" to enfant.ifBlank { null })
            .map { r -> r.copy(notifications = r.notifications.map { it.cleaned() }) }

    suspend fun registerDevice(token: String, platform: String, name: String): Result<JsonObject> =
        post("/notifications/device.php", "token" to token, "platform" to platform, "name" to name)

    // ── Synchronisation ──────────────────────────────────────────────────

    /** Clé du compte dont viennent les données (école, utilisateur, périmètre) ; null déconnecté. */
    fun dataContextKey(): String? =
        prefs.userId?.takeIf { prefs.isLoggedIn }?.let { "${apiRoot()}|$it|${prefs.structureScope ?: ""}" }

    suspend fun syncManifest(): Result<SyncManifest> = get("/sync/manifest.php")

    suspend fun syncPull(
        since: Long,
        entities: List<String>,
        offset: Int,
        limit: Int,
        timestamp: Long?,
        cursor: JsonObject?,
    ): Result<SyncPullResponse> = post(
        "/sync/pull.php", "since" to since, "entities" to entities, "offset" to offset, "limit" to limit,
        "ts" to timestamp, "cursor" to cursor,
    )

    suspend fun syncPush(operations: List<SyncOperation>): Result<SyncPushResponse> =
        send("/sync/push.php", body(SyncPushRequest(operations)))

    companion object {
        /** Client HTTP par défaut : les statuts d'échec ne lèvent pas, ils sont lus par l'appelant. */
        fun defaultClient(): HttpClient = HttpClient {
            install(HttpTimeout) {
                connectTimeoutMillis = 15_000
                requestTimeoutMillis = 60_000
                socketTimeoutMillis = 60_000
            }
            expectSuccess = false
        }
    }
}
