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
import com.dortarel.edumanage.ui.media.PickedImage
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

    /** Connexion : sans jeton ni renouvellement, puis session enregistrée. */
    private suspend inline fun <reified T> signIn(path: String, request: JsonElement): Result<T> =
        attempt { json.decodeFromJsonElement<T>(call(path, body = request, retry = false, token = null)) }

    suspend fun login(request: LoginRequest): Result<AuthResponse> =
        signIn<AuthResponse>("/auth/login.php", body(request)).onSuccess(::storeAuth)

    suspend fun parentLogin(request: ParentLoginRequest): Result<AuthResponse> =
        signIn<AuthResponse>("/auth/parent.php", body(request)).onSuccess(::storeAuth)

    suspend fun parentActivate(request: ParentActivateRequest): Result<ParentActivationResponse> =
        signIn<ParentActivationResponse>("/auth/parent.php", body(request))
            .onSuccess { storeSession(it.token, it.refresh, it.user) }

    suspend fun qrLogin(request: QrLoginRequest): Result<AuthResponse> =
        signIn<AuthResponse>("/auth/qr_login.php", body(request)).onSuccess(::storeAuth)

    suspend fun googleLogin(request: GoogleLoginRequest): Result<AuthResponse> =
        signIn<AuthResponse>("/auth/google_login.php", body(request)).onSuccess(::storeAuth)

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

    // ── Scolarité ────────────────────────────────────────────────────────

    suspend fun academicsClasses(): Result<AcademicsClassesResponse> = get("/academics/classes.php")

    suspend fun academicsRoster(classCode: String): Result<AcademicsRosterResponse> =
        get("/academics/roster.php", "classe" to classCode)

    suspend fun academicsGrades(classCode: String, courseCode: String, periodCode: String): Result<AcademicsGradesResponse> =
        get("/academics/grades.php", "classe" to classCode, "cours" to courseCode, "periode" to periodCode)

    suspend fun academicsMoyennes(classCode: String, periodCode: String, matricule: String = ""): Result<AcademicsMoyennesResponse> =
        get("/academics/moyennes.php", "classe" to classCode, "periode" to periodCode, "matricule" to matricule.ifBlank { null })

    suspend fun academicsSavePonderation(
        classCode: String,
        courseCode: String,
        ponderation: Int,
        visibleClient: Boolean,
        recalculateRank: Boolean,
        teacherId: Int,
    ): Result<AcademicsPonderationResponse> = post(
        "/academics/ponderation.php", "classe" to classCode, "cours" to courseCode, "ponderation" to ponderation,
        "visible_client" to visibleClient, "recalculer_rang" to recalculateRank, "id_attrib" to teacherId,
    )

    suspend fun academicsStaff(): Result<AcademicsStaffListResponse> = get("/academics/staff.php")

    suspend fun academicsStaffProfile(matricule: String): Result<AcademicsStaffProfileResponse> =
        get("/academics/staff.php", "matricule" to matricule)

    suspend fun academicsStudent(matricule: String): Result<AcademicsStudentResponse> =
        get("/academics/student.php", "matricule" to matricule)

    suspend fun mySchedule(matricule: String = ""): Result<MyScheduleResponse> =
        get("/academics/schedule.php", "matricule" to matricule.ifBlank { null })

    suspend fun accessCodes(query: String = ""): Result<AccessCodesResponse> = get("/portal/access_codes.php", "q" to query)

    suspend fun accessCodeGenerate(matricule: String): Result<AccessCodeGenResponse> =
        post("/portal/access_codes.php", "action" to "generate", "matricule" to matricule)

    suspend fun accessCodeToggle(matricule: String, active: Boolean): Result<JsonObject> =
        post("/portal/access_codes.php", "action" to "toggle", "matricule" to matricule, "active" to active)

    suspend fun secretariatHub(query: String = ""): Result<SecretariatHubResponse> = get("/secretariat/hub.php", "q" to query)

    suspend fun financeStudent(matricule: String): Result<FinanceStudentResponse> =
        get("/finance/student.php", "matricule" to matricule)

    // ── Structures du complexe ───────────────────────────────────────────

    suspend fun complexeDashboard(): Result<ComplexeDashboardResponse> = get("/complexe/dashboard.php")

    suspend fun complexeStructures(): Result<ComplexeStructuresResponse> = get("/complexe/structures.php")

    suspend fun complexeStructureDetail(id: Int): Result<ComplexeStructureDetailResponse> =
        get("/complexe/structure.php", "id" to id)

    /** Création ([original] null) ou modification des seuls champs changés. */
    suspend fun complexeStructureSave(original: ComplexeStructureDetailDto?, form: StructureForm): Result<ComplexeStructureDetailResponse> =
        send("/complexe/structure.php", JsonObject(form.toRequest(original) + listOfNotNull(original?.let { "id" to JsonPrimitive(it.id) })))

    suspend fun complexeStructureToggle(id: Int): Result<ComplexeStructureDetailResponse> =
        post("/complexe/structure.php", "action" to "toggle", "id" to id)

    suspend fun complexeSectionDetail(id: Int): Result<ComplexeSectionDetailResponse> =
        get("/complexe/section.php", "id" to id)

    // ── Discipline ───────────────────────────────────────────────────────

    suspend fun disciplineOverview(): Result<DisciplineOverviewResponse> = get("/discipline/overview.php")

    suspend fun disciplineDashboard(): Result<DisciplineDashboardResponse> = get("/discipline/dashboard.php")

    suspend fun disciplineIncidents(periode: String = ""): Result<DisciplineIncidentsResponse> =
        get("/discipline/incidents.php", "periode" to periode.ifBlank { null })

    suspend fun disciplineSanctions(): Result<DisciplineSanctionsResponse> = get("/discipline/sanctions.php")

    suspend fun disciplineJustifications(): Result<DisciplineJustificationsResponse> = get("/discipline/justifications.php")

    suspend fun disciplineDeliberations(): Result<DisciplineDeliberationsResponse> = get("/discipline/deliberations.php")

    suspend fun disciplineDeliberationDetail(id: Int): Result<DisciplineDeliberationDetailResponse> =
        get("/discipline/deliberations.php", "id" to id)

    suspend fun disciplineStats(): Result<DisciplineStatsResponse> = get("/discipline/stats.php")

    suspend fun disciplineConfig(): Result<DisciplineConfigResponse> = get("/discipline/config.php")

    suspend fun disciplineClasses(): Result<DisciplineClassesResponse> = get("/discipline/classes.php")

    suspend fun disciplineReportClass(classe: String): Result<DisciplineReportClassResponse> =
        get("/discipline/report.php", "classe" to classe)

    suspend fun disciplineConduite(classe: String = "", periode: String = ""): Result<DisciplineConduiteResponse> =
        get("/discipline/conduite.php", "classe" to classe.ifBlank { null }, "periode" to periode.ifBlank { null })

    suspend fun disciplineDossier(matricule: String): Result<DisciplineDossierResponse> =
        get("/discipline/dossier.php", "matricule" to matricule)

    suspend fun disciplineConvocations(statut: String = ""): Result<DisciplineConvocationsResponse> =
        get("/discipline/convocations.php", "statut" to statut.ifBlank { null })

    suspend fun disciplineConvocationStatus(id: Int, statut: String): Result<DisciplineActionResponse> =
        post("/discipline/convocations.php", "action" to "status", "id" to id, "statut" to statut)

    suspend fun disciplineCreateConvocation(
        studentMatricule: String,
        studentSalle: String,
        motif: String,
        canal: String,
        destinataire: String,
        contenu: String,
    ): Result<DisciplineActionResponse> = post(
        "/discipline/convocations.php", "action" to "create", "matricule" to studentMatricule, "salle" to studentSalle,
        "motif" to motif, "canal" to canal, "destinataire" to destinataire, "contenu" to contenu,
    )

    suspend fun createConvocation(eleveMatricule: String, canal: String, destinataire: String, motif: String, contenu: String): DisciplineActionResponse =
        disciplineCreateConvocation(eleveMatricule, "", motif, canal, destinataire, contenu).getOrThrow()

    suspend fun disciplineCreateDeliberation(titre: String, periode: String, date: String, classe: String): Result<DisciplineActionResponse> =
        post("/discipline/deliberations.php", "action" to "create", "titre" to titre, "periode" to periode, "date" to date, "classe" to classe)

    /** [action] : "publish" ou "terminate". */
    suspend fun disciplineDeliberationStatus(id: Int, action: String): Result<DisciplineActionResponse> =
        post("/discipline/deliberations.php", "action" to action, "id" to id)

    suspend fun disciplineGenerateDecisions(id: Int): Result<DisciplineActionResponse> =
        post("/discipline/deliberations.php", "action" to "generate", "id" to id)

    suspend fun disciplineUpdateDecision(decisionId: Int, scoreFinal: Float?, mentionDiscipline: String, obs: String): Result<DisciplineActionResponse> =
        post("/discipline/deliberations.php", "action" to "update_decision", "id" to decisionId, "score_final" to scoreFinal,
            "mention_discipline" to mentionDiscipline, "obs" to obs)

    suspend fun disciplineCreateSanction(
        id: Int,
        matricule: String,
        typeSanction: String,
        categorie: String,
        dateDebut: String,
        motif: String,
    ): Result<DisciplineActionResponse> = post(
        "/discipline/sanctions.php", "action" to "create", "id" to id, "matricule" to matricule, "type_sanction" to typeSanction,
        "categorie" to categorie, "date_debut" to dateDebut, "motif" to motif,
    )

    suspend fun disciplinePresenceRoster(classe: String, date: String): Result<DisciplinePresenceRosterResponse> =
        get("/discipline/presences.php", "classe" to classe, "date" to date)

    suspend fun disciplineSavePresences(classe: String, date: String, periode: String, statuts: Map<String, String>): Result<DisciplinePresenceSaveResponse> =
        post("/discipline/presences.php", "action" to "save", "classe" to classe, "date" to date, "periode" to periode, "statuts" to statuts)

    suspend fun disciplineQrHistory(): Result<DisciplineQrHistoryResponse> = get("/discipline/qr.php", "action" to "history")

    suspend fun disciplineQrIdentify(content: String): Result<DisciplineQrIdentifyResponse> =
        post("/discipline/qr.php", "action" to "identify", "content" to content)

    suspend fun disciplineQrPresence(matricule: String, mode: String): Result<DisciplineQrPresenceResponse> =
        post("/discipline/qr.php", "action" to "presence", "matricule" to matricule, "mode" to mode)

    suspend fun disciplineSaveConfig(tolerance: Int, delai: Int, scoreMax: Float): Result<DisciplineActionResponse> =
        post("/discipline/config.php", "tolerance" to tolerance, "delai" to delai, "score_max" to scoreMax)

    /** Signalement d'incident ; la photo éventuelle part en base64. */
    suspend fun sendIncident(
        student_uid: String,
        student_nom: String,
        salle: String,
        date: String,
        type: String,
        gravite: Int,
        description: String,
        lieu: String,
        temoins: String,
        sanction: String,
        image_bytes: ByteArray?,
        image_ext: String,
    ): Result<JsonObject> = post(
        "/discipline/incidents.php", "action" to "create", "student_uid" to student_uid, "student_nom" to student_nom,
        "salle" to salle, "date" to date, "type" to type, "gravite" to gravite, "description" to description, "lieu" to lieu,
        "temoins" to temoins, "sanction" to sanction, "image" to image_bytes?.let { Base64.encode(it) }, "image_ext" to image_ext,
    )

    // ── Engagement ───────────────────────────────────────────────────────

    suspend fun engagementArticles(): Result<EngagementArticlesResponse> = get("/engagement/engagement.php", "action" to "articles")

    suspend fun engagementStatus(): Result<EngagementStatusResponse> = get("/engagement/engagement.php", "action" to "status")

    /** Signature de l'élève ([parentName] null) ou d'un parent. */
    suspend fun engagementSign(parentName: String?): Result<EngagementSignResponse> = engagementSign("", parentName)

    suspend fun engagementSign(matricule: String, parentName: String?): Result<EngagementSignResponse> =
        post("/engagement/engagement.php", "action" to "sign", "matricule" to matricule.ifBlank { null }, "parent_name" to parentName)

    suspend fun engagementTrackRead(articleId: Int): Result<JsonObject> =
        post("/engagement/engagement.php", "action" to "read", "article_id" to articleId)

    // ── Évaluations ──────────────────────────────────────────────────────

    suspend fun evalLock(periode: String = ""): Result<EvalLockResponse> =
        get("/evaluations/lock.php", "periode" to periode.ifBlank { null })

    /** Ouvre ou verrouille la saisie d'une période, ou de toutes ([scope] "global"). */
    suspend fun setEvalLock(open: Boolean, periode: String = "", scope: String = ""): Result<EvalLockResponse> =
        post("/evaluations/lock.php", "open" to open, "periode" to periode.ifBlank { null }, "scope" to scope.ifBlank { null })

    suspend fun evalLockSet(periode: String, open: Boolean): Result<EvalLockResponse> = setEvalLock(open, periode = periode)

    suspend fun evalLockSetGlobal(open: Boolean): Result<EvalLockResponse> = setEvalLock(open, scope = "global")

    /** Grille officielle d'une classe ; année et période vides = celles en cours. */
    suspend fun mineducGrid(classe: String, annee: String, periode: Int): Result<MineducGridResponse> =
        get("/evaluations/mineduc.php", "classe" to classe, "annee" to annee.ifBlank { null }, "periode" to periode.takeIf { it > 0 })

    suspend fun mineducWrite(
        classe: String,
        annee: String,
        matricule: String,
        rowId: Int,
        periode: Int,
        action: String,
        value: String,
        oldValue: String?,
    ): Result<JsonObject> = post(
        "/evaluations/mineduc.php", "action" to action, "classe" to classe, "annee" to annee, "matricule" to matricule,
        "row" to rowId, "periode" to periode, "value" to value, "old_value" to oldValue,
    )

    suspend fun resultsConfig(matricule: String = ""): Result<ResultsConfigResponse> =
        get("/results/config.php", "matricule" to matricule.ifBlank { null })

    suspend fun resultsSaveConfig(
        resultatsActives: Boolean,
        evaluationsActives: Boolean,
        bulletinsActives: Boolean,
        proclamationActives: Boolean,
        messageDesactivation: String,
        periodesVisibles: List<String>,
    ): Result<ResultsSaveResponse> = post(
        "/results/config.php", "resultats_actives" to if (resultatsActives) 1 else 0,
        "evaluations_actives" to if (evaluationsActives) 1 else 0, "bulletins_actives" to if (bulletinsActives) 1 else 0,
        "proclamation_actives" to if (proclamationActives) 1 else 0, "message_desactivation" to messageDesactivation,
        "periodes_visibles" to periodesVisibles,
    )

    // ── Bibliothèque ─────────────────────────────────────────────────────

    suspend fun libraryOverview(): Result<LibraryOverview> = get("/library/overview.php")

    suspend fun libraryCatalogue(query: String, page: Int): Result<LibraryCatalogue> =
        get("/library/catalogue.php", "q" to query, "page" to page)

    suspend fun libraryMembers(query: String, filter: String, page: Int): Result<LibraryMembers> =
        get("/library/members.php", "q" to query, "filtre" to filter, "page" to page)

    suspend fun libraryMemberProfile(id: Int): Result<LibraryMemberProfile> = get("/library/members.php", "id" to id)

    suspend fun libraryRenew(explId: Int): Result<LibraryActionResult> =
        post("/library/loans.php", "action" to "renew", "expl_id" to explId)

    suspend fun libraryReturn(explId: Int): Result<LibraryActionResult> =
        post("/library/loans.php", "action" to "return", "expl_id" to explId)

    suspend fun resourcesList(categorie: String = "", query: String = ""): Result<ResourcesResponse> =
        get("/resources/resources.php", "categorie" to categorie, "q" to query)

    suspend fun resourcesAddYoutube(url: String, titre: String, type: String, description: String): Result<ActionResponse> =
        post("/resources/resources.php", "action" to "add_youtube", "url" to url, "titre" to titre, "type" to type, "description" to description)

    // ── Portail élèves / parents ─────────────────────────────────────────

    suspend fun portalDashboard(matricule: String = ""): Result<PortalDashboardResponse> =
        get("/portal/dashboard.php", "matricule" to matricule.ifBlank { null })

    suspend fun portalEvaluations(matricule: String = ""): Result<PortalEvaluationsResponse> =
        get("/portal/evaluations.php", "matricule" to matricule.ifBlank { null })

    suspend fun portalExamen(matricule: String = ""): Result<PortalExamenResponse> =
        get("/portal/examen.php", "matricule" to matricule.ifBlank { null })

    suspend fun portalFinances(matricule: String = ""): Result<PortalFinancesResponse> =
        get("/portal/finances.php", "matricule" to matricule.ifBlank { null })

    suspend fun portalFactures(matricule: String = ""): Result<PortalFacturesResponse> =
        get("/portal/factures.php", "matricule" to matricule.ifBlank { null })

    suspend fun portalBulletins(matricule: String = ""): Result<PortalBulletinsResponse> =
        get("/portal/bulletins.php", "matricule" to matricule.ifBlank { null })

    suspend fun portalVerification(matricule: String = ""): Result<PortalVerificationResponse> =
        get("/portal/verification_resultats.php", "matricule" to matricule.ifBlank { null })

    suspend fun portalAnnonces(): Result<PortalAnnoncesResponse> = get("/portal/annonces.php")

    suspend fun portalFamilleCodes(): Result<PortalFamilleResponse> = get("/portal/famille.php")

    suspend fun portalGenerateFamilleCode(people: Int): Result<PortalGenerateCodeResponse> =
        post("/portal/famille.php", "action" to "generate", "personnes" to people)

    /** Profil du portail : six champs fixes ([values]) puis champs supplémentaires. */
    suspend fun updatePortalProfile(values: List<String>, extra: Map<String, String>, numeroId: String?): PortalProfileResponse =
        portalProfileSave(values[0], values[1], values[2], values[3], values[4], values[5], extra, numeroId).getOrThrow()

    suspend fun requestPortalCorrection(field: String, value: String, motif: String): PortalProfileResponse =
        portalCorrectionRequest(field, value, motif).getOrThrow()

    /** Conversations ([conversation] null ou 0), fil d'une conversation, ou archives. */
    suspend fun portalMessages(conversation: Int? = null, onlyArchives: Boolean = false): Result<PortalMessagesResponse> =
        messages("/portal/messages.php", conversation, onlyArchives)

    suspend fun portalSendMessage(request: PortalSendMessageRequest): Result<PortalSendMessageResponse> =
        send("/portal/messages.php", body(request))

    private suspend fun messages(path: String, conversation: Int?, onlyArchives: Boolean): Result<PortalMessagesResponse> =
        get(path, "conversation" to conversation?.takeIf { it > 0 }, "archives" to if (onlyArchives) 1 else null)

    // ── Portail du personnel, profil ─────────────────────────────────────

    suspend fun staffMessages(conversation: Int? = null, onlyArchives: Boolean = false): Result<PortalMessagesResponse> =
        messages("/staff/messages.php", conversation, onlyArchives)

    suspend fun staffSendMessage(request: PortalSendMessageRequest): Result<PortalSendMessageResponse> =
        send("/staff/messages.php", body(request))

    suspend fun staffCourses(): Result<StaffCoursesResponse> = get("/staff/courses.php")

    suspend fun staffPresence(): Result<StaffPresenceResponse> = get("/staff/presence.php")

    suspend fun staffPresenceAction(request: StaffPresenceRequest): Result<ActionResponse> = send("/staff/presence.php", body(request))

    suspend fun staffSalaries(): Result<StaffSalariesResponse> = get("/staff/salaries.php")

    suspend fun profileMe(matricule: String = ""): Result<ProfileMeResponse> =
        get("/profile/me.php", "matricule" to matricule.ifBlank { null })

    suspend fun profileUpdate(changes: Map<String, String>, matricule: String = ""): Result<ProfileMeResponse> =
        post("/profile/me.php", "action" to "update", "matricule" to matricule.ifBlank { null }, "fields" to changes)

    suspend fun submitCorrectionRequest(field: String, value: String, motif: String): Result<Unit> =
        teacherCorrectionRequest(field, value, motif)

    suspend fun profileGrants(): Result<ProfileGrantsResponse> = get("/profile/grants.php")

    suspend fun profileGrant(matricule: String, hours: Int, revoke: Boolean): Result<ActionResponse> =
        post("/profile/grants.php", "matricule" to matricule, "heures" to hours, "revoke" to revoke)

    private fun photoForm(bytes: ByteArray, fileName: String, mimeType: String, vararg fields: Pair<String, String>) =
        MultiPartFormDataContent(formData {
            fields.forEach { (k, v) -> append(k, v) }
            append("photo", bytes, Headers.build {
                append(HttpHeaders.ContentType, mimeType)
                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
            })
        })

    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mimeType: String): Result<AvatarUploadResponse> = attempt {
        json.decodeFromJsonElement<AvatarUploadResponse>(call("/profile/avatar.php", body = photoForm(bytes, fileName, mimeType)))
    }

    /** Photo de profil ; renvoie l'adresse de la nouvelle photo. */
    suspend fun uploadProfilePhoto(picked: PickedImage): String {
        val upload = uploadAvatar(picked.bytes, picked.fileName, picked.mimeType).getOrThrow()
        check(upload.success) { upload.message.ifBlank { upload.error }.ifBlank { "Photo refusée par l’école." } }
        return upload.photo
    }

    /** Nouvelle photo de l'élève sur le portail, avec le motif du remplacement. */
    suspend fun uploadPortalPhoto(image: PickedImage, reason: String): PortalProfileResponse = json.decodeFromJsonElement(
        call("/portal/profil.php", body = photoForm(image.bytes, image.fileName, image.mimeType, "action" to "photo", "motif" to reason)),
    )

    suspend fun removeAvatar(): Result<AvatarUploadResponse> = post("/profile/avatar.php", "action" to "remove")

    // ── Système ──────────────────────────────────────────────────────────

    suspend fun systemOverview(): Result<SystemOverviewResponse> = get("/system/overview.php")

    suspend fun systemUsers(search: String = "", role: String = ""): Result<SystemUsersResponse> =
        get("/system/users.php", "q" to search, "role" to role)

    suspend fun systemCreateUser(username: String, password: String, role: String, displayName: String): Result<SystemUserActionResponse> =
        post("/system/users.php", "action" to "create", "username" to username, "password" to password, "role" to role, "display_name" to displayName)

    suspend fun systemSetUserActive(id: Int, active: Boolean): Result<SystemUserActionResponse> =
        post("/system/users.php", "action" to "set_active", "id" to id, "active" to active)

    suspend fun systemResetUserPassword(id: Int, password: String): Result<SystemUserActionResponse> =
        post("/system/users.php", "action" to "reset_password", "id" to id, "password" to password)

    suspend fun systemRoles(): Result<SystemRolesResponse> = get("/system/roles.php")

    suspend fun systemAudit(query: String = ""): Result<SystemAuditResponse> = get("/system/audit.php", "q" to query)

    suspend fun systemInstallation(): Result<SystemInstallationResponse> = get("/system/installation.php")

    suspend fun systemSessions(): Result<SystemSessionsResponse> = get("/system/sessions.php")

    suspend fun systemStorage(): Result<SystemStorageResponse> = get("/system/storage.php")

    suspend fun systemConnections(query: String = ""): Result<SystemConnectionsResponse> = get("/system/connections.php", "q" to query)

    suspend fun systemBulletinModels(): Result<SystemBulletinModelsResponse> = get("/system/bulletin_models.php")

    suspend fun systemSearch(query: String, type: String = ""): Result<SystemSearchResponse> =
        get("/system/search.php", "q" to query, "type" to type)

    suspend fun systemLicense(): Result<SystemLicenseResponse> = get("/system/license.php")

    suspend fun systemMessaging(): Result<SystemMessagingResponse> = get("/system/messaging.php")

    // ── Appareils de confiance ───────────────────────────────────────────

    suspend fun trustedDevices(): Result<TrustedDevicesResponse> = get("/system/devices.php")

    suspend fun trustedDeviceAction(
        action: String,
        deviceId: Int? = null,
        requestId: Int? = null,
        pollToken: String? = null,
        sessionId: Int? = null,
        enabled: Boolean? = null,
    ): Result<JsonObject> = post(
        "/system/devices.php", "action" to action, "device_id" to deviceId, "request_id" to requestId,
        "poll_token" to pollToken, "session_id" to sessionId, "enabled" to enabled,
    )

    suspend fun approveDeviceRequest(id: Int) = trustedDeviceAction("approve_request", requestId = id)
    suspend fun rejectDeviceRequest(id: Int) = trustedDeviceAction("reject_request", requestId = id)
    suspend fun revokeTrustedDevice(id: Int) = trustedDeviceAction("revoke", deviceId = id)
    suspend fun deleteTrustedDevice(id: Int) = trustedDeviceAction("delete", deviceId = id)
    suspend fun extendTrustedDevice(id: Int) = trustedDeviceAction("extend", deviceId = id)
    suspend fun revokeAllTrustedDevices() = trustedDeviceAction("revoke_all")
    suspend fun deleteDeviceSession(id: Int) = trustedDeviceAction("terminate_session", sessionId = id)
    suspend fun cleanExpiredDeviceRequests() = trustedDeviceAction("clean_expired")

    // ── Application ──────────────────────────────────────────────────────

    suspend fun latestAppVersion(): Result<AppVersionInfo> = get("/app/version.php", "platform" to "android")

    suspend fun reportCrash(screen: String, error: String, trace: String, version: String): Result<JsonObject> =
        send("/app/crash.php", body(CrashReportRequest(screen, error, trace, version, platformName())))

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
