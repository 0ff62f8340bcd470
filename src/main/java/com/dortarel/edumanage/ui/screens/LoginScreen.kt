/*
 * The login screen: it owns every state holder that LoginScreenContent and LoginPanelContent read,
 * resolves the services from Koin and hands the sign-in work to the helpers below. Each helper
 * signs in through EduApiClient, then shows the recognition banner; the banner's end runs
 * finishLogin, which registers the device with the licence hub before leaving the screen.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dortarel.edumanage.data.auth.SchoolRoles
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.network.AuthResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.GoogleLoginRequest
import com.dortarel.edumanage.data.network.LoginRequest
import com.dortarel.edumanage.data.network.ParentActivateRequest
import com.dortarel.edumanage.data.network.ParentCredentials
import com.dortarel.edumanage.data.network.ParentLoginRequest
import com.dortarel.edumanage.data.network.QrLoginRequest
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.prefs.SavedAccount
import com.dortarel.edumanage.platform.deviceFingerprint
import com.dortarel.edumanage.platform.platformName
import com.dortarel.edumanage.ui.qr.rememberQrImageScanner
import com.dortarel.edumanage.ui.qr.rememberQrScanner
import com.dortarel.edumanage.ui.screens.login.AccessColors
import com.dortarel.edumanage.ui.screens.login.AccessRole
import com.dortarel.edumanage.ui.screens.login.accessGlass
import com.dortarel.edumanage.ui.screens.login.accessRoleFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/** Encre des champs du formulaire de connexion. */
internal object LoginInk {
    /**
     * This colour is used for the unfocused labels and leading icons of LoginField.
     */
    val muted = Color(0xB3E6EEFF)
}

/** Connexion : carte QR, identifiants, code famille, code de carte, Google ou compte mémorisé. */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onDeviceWait: () -> Unit,
    onChangeSchool: () -> Unit,
    onEvaluator: () -> Unit = {},
) {
    // Services are resolved once and remembered. The school config and cached branding are also
    // read only once, so changing either requires this screen to be composed again.
    val koin = getKoin()
    val prefs = remember { koin.get<AppPreferences>() }
    val api = remember { koin.get<EduApiClient>() }
    val licenseHub = remember { koin.get<LicenseManager>() }
    // The school may be null, for example when none has been chosen yet; startGoogle refuses to
    // proceed in that case.
    val school = remember { koin.get<ConfigStore>().load() }
    val brand = remember { api.cachedBranding() }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    val identifierState = remember { mutableStateOf("") }
    val secretState = remember { mutableStateOf("") }
    val familyCodeState = remember { mutableStateOf("") }
    val pastedState = remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // This is an index of the panel currently shown, read and written by the layout content.
    val panelState = remember { mutableStateOf(0) }
    // A non-null token means the device awaits the school's approval. Setting a token starts the
    // polling effect below, and clearing it stops that effect.
    val pendingPollState = remember { mutableStateOf<String?>(null) }
    // Once set, this holds the identifiers of a newly created parent access, kept until the user
    // moves on.
    val activatedCredsState = remember { mutableStateOf<ParentCredentials?>(null) }
    // A non-null value holds the recognised role and display name for the banner. finishLogin
    // reads the role from it and then clears it.
    val recognizedState = remember { mutableStateOf<Pair<AccessRole, String>?>(null) }
    val recognizedEvaluatorState = remember { mutableStateOf(false) }
    val showAccountsState = remember { mutableStateOf(false) }
    val showForgotState = remember { mutableStateOf(false) }
    val showSupportState = remember { mutableStateOf(false) }
    val googleLoadingState = remember { mutableStateOf(false) }
    // The saved accounts are copied from prefs on the first composition. Removing an account has
    // to update this state to change the lists.
    val savedAccountsState = remember { mutableStateOf(prefs.savedAccounts) }

    // Un code lu sur la carte (caméra ou image) suit le même chemin que le code collé.
    val onQr: (String) -> Unit = { raw ->
        submitQr(scope, loadingState, errorState, api, prefs, recognizedEvaluatorState, recognizedState, pendingPollState, raw)
    }
    // Both scanners share onQr and report their errors straight into the error banner.
    val scan = rememberQrScanner(onResult = onQr, onError = { errorState.value = it })
    val scanImage = rememberQrImageScanner(onResult = onQr, onError = { errorState.value = it })

    // Retour du navigateur après la connexion Google : le code reçu ouvre la session.
    val googleResult by GoogleAuthLink.pending.collectAsState()
    // The effect is keyed on the pending result, so it runs each time GoogleAuthLink publishes a
    // new one.
    LaunchedEffect(googleResult) {
        val result = googleResult ?: return@LaunchedEffect
        // Clearing the shared value stops the same result from being handled again when the screen
        // is recomposed or shown again.
        GoogleAuthLink.pending.value = null
        googleLoadingState.value = false
        val code = result.code
        // A result without a code means the browser flow ended without consent; it is reported as
        // a cancelled sign-in.
        if (code == null) {
            errorState.value = "Connexion Google annulée."
            return@LaunchedEffect
        }
        loadingState.value = true
        errorState.value = null
        // Dans la portée de l'écran : vider pending ci-dessus relance cet effet et l'annule.
        scope.launch {
            // The request carries the platform name and device fingerprint along with the code, as
            // the credentials login does.
            api.googleLogin(GoogleLoginRequest(code, platformName(), deviceFingerprint()))
                .onSuccess { acceptAuth(it, loadingState, recognizedEvaluatorState, recognizedState, pendingPollState) }
                .onFailure { loadingState.value = false; errorState.value = it.userFacingMessage() }
        }
    }
    // Retour dans l'appli sans redirection Google : le bouton se débloque après quelques secondes.
    LifecycleResumeEffect(Unit) {
        // This runs on every resume, but only while a Google attempt is still marked as loading.
        if (googleLoadingState.value) scope.launch { clearGoogleLoadingAfterDelay(googleLoadingState) }
        // There is nothing to undo on pause, so the pause handler is empty.
        onPauseOrDispose { }
    }
    // Appareil en attente chez l'établissement : on interroge jusqu'à la décision.
    val pendingPoll = pendingPollState.value
    // The effect is keyed on the token, so a new token cancels the old loop and starts a new one.
    LaunchedEffect(pendingPoll) {
        val token = pendingPoll ?: return@LaunchedEffect
        // The loop ends as soon as the state no longer holds this token, whether it was cleared by
        // a decision or by the user cancelling.
        while (pendingPollState.value == token) {
            // The first check happens 4 seconds after the token appears, not at once.
            delay(4000)
            // A failed request and any other status, such as still pending, are ignored, and the
            // loop checks again 4 seconds later.
            api.deviceApprovalStatus(token).onSuccess { status ->
                when (status.status) {
                    "approved" -> {
                        // The state is cleared before acceptAuth runs, so the loop condition fails
                        // and polling stops after this pass.
                        pendingPollState.value = null
                        acceptAuth(
                            AuthResponse(token = status.token, refresh = status.refresh, user = status.user),
                            loadingState, recognizedEvaluatorState, recognizedState, pendingPollState,
                        )
                    }
                    "rejected", "expired" -> {
                        // Both statuses end the wait in the same way: polling stops, the spinner
                        // clears and one shared error text is shown.
                        pendingPollState.value = null
                        loadingState.value = false
                        errorState.value = "La demande de connexion de cet appareil a été refusée ou a expiré."
                    }
                }
            }
        }
    }

    // The support screen replaces the whole login layout while it is open. The state and effects
    // declared above stay alive because they come before this return.
    if (showSupportState.value) {
        SupportScreen(onBack = { showSupportState.value = false })
        return
    }
    // The dialog is drawn on top of the login content, which is still composed below it.
    if (showForgotState.value) {
        AlertDialog(
            onDismissRequest = { showForgotState.value = false },
            confirmButton = { TextButton({ showForgotState.value = false }) { Text("OK") } },
            title = { Text("Mot de passe oublié") },
            text = { Text("Adressez-vous au secrétariat de votre établissement : il peut réinitialiser votre mot de passe.") },
        )
    }

    // Accounts are split by school. Those whose schoolId equals the current school's ecoleId go to
    // the main strip, and all others go to the other-schools hint and sheet.
    val all = savedAccountsState.value
    val hereAccounts = all.filter { it.schoolId == school?.ecoleId }
    // The subtraction uses a set, so every copy of an account already listed for this school is
    // removed from the other list.
    val otherAccounts = all - hereAccounts.toSet()
    // The content receives every state holder and returns a function drawn inside
    // BoxWithConstraints. The final lambda turns the device approval result into one of the two
    // navigation callbacks.
    val content = LoginScreenContent(
        brand, school, onChangeSchool, hereAccounts, otherAccounts, scope, prefs, api, uriHandler,
        pendingPollState, loadingState, errorState, activatedCredsState, recognizedState, panelState,
        showAccountsState, scan, scanImage, identifierState, secretState, recognizedEvaluatorState,
        showForgotState, familyCodeState, pastedState, savedAccountsState, googleLoadingState,
        showSupportState, onEvaluator, licenseHub,
    ) { approved -> if (approved) onLoggedIn() else onDeviceWait() }
    // The content runs inside the BoxWithConstraints scope, so the layout can read the available
    // size.
    BoxWithConstraints(Modifier.fillMaxSize().background(AccessColors.night)) { content(this) }
}

/**
 * Réponse de connexion (la session est déjà enregistrée par EduApiClient) : un évaluateur est
 * reconnu à part, un appareil à valider attend la décision de l'établissement, sinon la bannière de
 * reconnaissance s'affiche.
 */
private fun acceptAuth(
    auth: AuthResponse,
    loading: MutableState<Boolean>,
    recognizedEvaluator: MutableState<Boolean>,
    recognized: MutableState<Pair<AccessRole, String>?>,
    pendingPoll: MutableState<String?>,
) {
    // The display name falls back to the username when it is blank.
    val name = auth.user.displayName.ifBlank { auth.user.username }
    when {
        // The evaluator check comes first, so an evaluator answer never reaches the device-pending
        // branch.
        auth.isEvaluator -> {
            recognizedEvaluator.value = true
            // The role depends on the supervisor flag; when the evaluator field is null, the flag
            // counts as false.
            recognized.value = accessRoleFor("evaluator", auth.evaluator?.supervisor == true) to name
        }
        // A pending device only stores the poll token, which starts the polling effect. No banner
        // appears until polling reports an approval.
        auth.devicePending -> pendingPoll.value = auth.pollToken
        else -> recognized.value = accessRoleFor(auth.user.role) to name
    }
    // Loading is cleared in all three branches, including while the device waits for approval.
    loading.value = false
}

/** Identifiants du personnel ; à défaut, ceux d'un compte parent. */
internal fun submitCredentials(
    scope: CoroutineScope,
    identifier: MutableState<String>,
    secret: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: EduApiClient,
    prefs: AppPreferences,
    recognizedEvaluator: MutableState<Boolean>,
    recognized: MutableState<Pair<AccessRole, String>?>,
    pendingPoll: MutableState<String?>,
) {
    // The identifier is trimmed, but the password is sent exactly as typed, so spaces in it are
    // kept.
    val login = identifier.value.trim()
    val password = secret.value
    // An empty field fails locally without any request.
    if (login.isEmpty() || password.isEmpty()) {
        error.value = "Saisissez votre identifiant et votre mot de passe."
        return
    }
    loading.value = true
    error.value = null
    scope.launch {
        // The staff login is tried first, and a parent login with the same pair is tried only if
        // it fails. If both fail, the staff error is rethrown, so the banner shows that message
        // rather than the parent one.
        api.login(LoginRequest(login, password, platformName(), deviceFingerprint()))
            .recoverCatching { first ->
                api.parentLogin(ParentLoginRequest(loginId = login, password = password, device = platformName()))
                    .getOrElse { throw first }
            }
            .onSuccess { acceptAuth(it, loading, recognizedEvaluator, recognized, pendingPoll) }
            .onFailure { loading.value = false; error.value = it.userFacingMessage() }
    }
}

/** Code famille : crée l'accès parent et montre ses identifiants à noter. */
internal fun submitFamilyCode(
    scope: CoroutineScope,
    familyCode: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: EduApiClient,
    activatedCreds: MutableState<ParentCredentials?>,
    recognized: MutableState<Pair<AccessRole, String>?>,
) {
    // Surrounding spaces are trimmed from the code; an empty result is rejected without a request.
    val code = familyCode.value.trim()
    if (code.isEmpty()) {
        error.value = "Saisissez le code famille remis par l'école."
        return
    }
    loading.value = true
    error.value = null
    scope.launch {
        api.parentActivate(ParentActivateRequest(code = code, device = platformName()))
            .onSuccess { response ->
                val credentials = response.credentials
                // When the answer includes new credentials, they are shown first so the parent can
                // note them. Otherwise the parent banner appears at once, without the evaluator or
                // device-pending checks in acceptAuth.
                if (credentials != null) activatedCreds.value = credentials
                else recognized.value = accessRoleFor("parent") to response.user.displayName
            }
            .onFailure { error.value = it.userFacingMessage() }
        // Loading is cleared after either outcome.
        loading.value = false
    }
}

/** Code de carte, collé ou lu sur le QR : un lien porte le jeton dans `token=`. */
internal fun submitQr(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    api: EduApiClient,
    prefs: AppPreferences,
    recognizedEvaluatorState: MutableState<Boolean>,
    recognizedState: MutableState<Pair<AccessRole, String>?>,
    pendingPollState: MutableState<String?>,
    raw: String,
) {
    val text = raw.trim()
    // Text containing "token=" is cut down to the value of that parameter; anything else is used
    // whole. For example, "a=1&token=abc&b=2" gives "abc" and "abc" stays "abc".
    val token = if ("token=" in text) text.substringAfter("token=").substringBefore('&') else text
    // Blank input, or a "token=" with nothing after it, ends here without a request.
    if (token.isEmpty()) {
        errorState.value = "Collez le code imprimé sous le QR de votre carte."
        return
    }
    loadingState.value = true
    errorState.value = null
    scope.launch {
        api.qrLogin(QrLoginRequest(token = token, device = platformName()))
            .onSuccess { acceptAuth(it, loadingState, recognizedEvaluatorState, recognizedState, pendingPollState) }
            .onFailure { loadingState.value = false; errorState.value = it.userFacingMessage() }
    }
}

/** Ouvre la connexion Google de l'établissement ; le retour arrive par GoogleAuthLink. */
internal fun startGoogle(
    school: SchoolConfig?,
    errorState: MutableState<String?>,
    googleLoadingState: MutableState<Boolean>,
    uriHandler: UriHandler,
) {
    // A school is required, because the sign-in address is built from its API base.
    if (school == null) {
        errorState.value = "Choisissez d'abord votre établissement."
        return
    }
    errorState.value = null
    // The button shows its spinner until the result effect or the resume check clears it.
    googleLoadingState.value = true
    // openUri throws when nothing can open the link. That exception is caught so the button
    // unlocks and an error is shown.
    runCatching { uriHandler.openUri("${schoolWebBase(school.apiBase)}/auth/google_login.php?action=app") }
        .onFailure {
            googleLoadingState.value = false
            errorState.value = "Impossible d'ouvrir le navigateur."
        }
}

/** Bascule sur un compte mémorisé, sans ressaisie. */
internal fun restoreAccount(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    api: EduApiClient,
    prefs: AppPreferences,
    recognizedState: MutableState<Pair<AccessRole, String>?>,
    account: SavedAccount,
) {
    // Loading is set at once, and the strip and sheet ignore taps while it is true.
    loadingState.value = true
    errorState.value = null
    scope.launch {
        // The saved session is first restored into prefs and then checked with a profile request;
        // getOrThrow turns a failed profile Result into a failure. The banner uses the saved role
        // and name, and the device check waits until finishLogin.
        runCatching { prefs.restoreSavedAccount(account) }
            .mapCatching { api.me().getOrThrow() }
            .onSuccess { recognizedState.value = accessRoleFor(account.role) to account.userName }
            .onFailure { errorState.value = it.userFacingMessage() }
        // Loading is cleared after either outcome.
        loadingState.value = false
    }
}

/**
 * Fin de connexion : l'appareil est déclaré au hub de licence. Un rôle soumis à validation attend
 * tant que l'appareil n'est pas approuvé (ou si le hub ne répond pas).
 */
internal fun finishLogin(
    scope: CoroutineScope,
    onLoggedIn: (Boolean) -> Unit,
    licenseHub: LicenseManager,
    loadingState: MutableState<Boolean>,
    recognizedState: MutableState<Pair<AccessRole, String>?>,
    errorState: MutableState<String?>,
) {
    // The role key is read before the banner state is cleared below.
    val role = recognizedState.value?.first?.key
    errorState.value = null
    scope.launch {
        // A hub that cannot be reached counts as "pending", so a role that needs approval is sent
        // to the wait screen.
        val status = runCatching { licenseHub.registerDevice().status }.getOrDefault("pending")
        recognizedState.value = null
        loadingState.value = false
        // A role that needs no approval always passes. Otherwise, for example, "approved" gives
        // true and navigates to the app, while "pending", "rejected" or a hub failure gives false
        // and opens the device wait screen.
        onLoggedIn(!SchoolRoles.needsDeviceApproval(role) || status !in setOf("pending", "rejected"))
    }
}

// ---------------------------------------------------------------------------
// Éléments du formulaire
// ---------------------------------------------------------------------------

@Composable
internal fun ErrorBanner(text: String) {
    // The banner is a rounded row on a translucent rose fill with a stronger rose border, set 12
    // dp below the content above it.
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(14.dp))
            .background(AccessColors.rose.copy(alpha = 0.18f))
            .border(1.dp, AccessColors.rose.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.ErrorOutline, null, tint = AccessColors.rose)
        Text(text, color = Color.White, fontSize = 13.sp)
    }
}

/**
 * This is a rounded glass pill with the school name and an optional second line; the whole pill is
 * clickable.
 */
@Composable
internal fun SchoolPill(text: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        Modifier.accessGlass(50).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.School, null, Modifier.size(18.dp), tint = AccessColors.cyan)
        Column {
            Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(it, color = AccessColors.textSoft, fontSize = 11.sp) }
        }
    }
}

/**
 * The button ignores clicks while loading, and a spinner takes the place of the icon; the label
 * stays visible.
 */
@Composable
private fun LoginButton(text: String, icon: ImageVector?, colors: List<Color>, loading: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))
            .background(Brush.horizontalGradient(colors))
            .clickable(enabled = !loading, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else icon?.let { Icon(it, null, tint = Color.White) }
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    accent: Color,
    secret: Boolean = false,
) {
    // The reveal toggle belongs to each field, so showing one password does not affect other
    // fields.
    val reveal = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = { Icon(icon, null, tint = LoginInk.muted) },
        trailingIcon = if (secret) ({ IconButton({ reveal.value = !reveal.value }) { AccessFieldRevealIcon(reveal) } }) else null,
        visualTransformation = if (secret && !reveal.value) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = accent, unfocusedBorderColor = AccessColors.glassLine,
            focusedLabelColor = Color.White, unfocusedLabelColor = LoginInk.muted, cursorColor = Color.White,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The header emits two children into the caller's column: a back arrow and title row, then the
 * helper text.
 */
@Composable
private fun PanelHeader(title: String, helper: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour", tint = Color.White) }
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    Text(helper, color = AccessColors.textSoft, fontSize = 13.sp)
}

/** Accueil : scanner sa carte (caméra ou image) ou passer aux identifiants. */
@Composable
internal fun HomeActions(
    loading: Boolean,
    onScan: () -> Unit,
    onCreate: () -> Unit,
    theme: List<Color>,
    onScanImage: () -> Unit,
) {
    // The main action is a full-width gradient scan button. It shows a spinner and ignores taps
    // while a sign-in is loading.
    LoginButton("Scanner ma carte", Icons.Rounded.QrCodeScanner, theme, loading, onScan)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both glass actions share the row equally through weight(1f).
        GlassAction("Identifiants", Icons.Rounded.Person, Modifier.weight(1f), onCreate)
        GlassAction("Photo du QR", Icons.Rounded.Image, Modifier.weight(1f), onScanImage)
    }
}

@Composable
private fun GlassAction(text: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so the weight given in the row is kept before the glass
    // styling and padding.
    Row(
        modifier.accessGlass(16).clickable(onClick = onClick).padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = AccessColors.cyan)
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun CredentialsPanel(
    identifier: String,
    onIdentifierChange: (String) -> Unit,
    secret: String,
    onSecretChange: (String) -> Unit,
    loading: Boolean,
    onSubmit: () -> Unit,
    onForgot: () -> Unit,
    onBack: () -> Unit,
    accent: Color,
) {
    Column(Modifier.fillMaxWidth().accessGlass().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PanelHeader("Mes identifiants", "Identifiant et mot de passe remis par l'établissement.", onBack)
        LoginField(identifier, onIdentifierChange, "Identifiant", Icons.Rounded.Person, accent)
        LoginField(secret, onSecretChange, "Mot de passe", Icons.Rounded.Lock, accent, secret = true)
        // The button gradient runs from the accent colour to the same colour at 75% alpha.
        LoginButton("Se connecter", null, listOf(accent, accent.copy(alpha = 0.75f)), loading, onSubmit)
        TextButton(onForgot, Modifier.align(Alignment.CenterHorizontally)) {
            Text("Mot de passe oublié ?", color = AccessColors.textSoft)
        }
    }
}

/**
 * This panel has one field and one submit button, with the same layout and button style as the
 * credentials panel.
 */
@Composable
internal fun SingleFieldPanel(
    title: String,
    helper: String,
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    submitText: String,
    loading: Boolean,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    accent: Color,
) {
    // onSubmit is called as given; checking the field is left to the caller.
    Column(Modifier.fillMaxWidth().accessGlass().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PanelHeader(title, helper, onBack)
        LoginField(value, onValueChange, label, icon, accent)
        LoginButton(submitText, null, listOf(accent, accent.copy(alpha = 0.75f)), loading, onSubmit)
    }
}

/** Demande de connexion en attente de validation par l'établissement. */
@Composable
internal fun WaitingCard(onCancel: () -> Unit, error: String?) {
    Column(
        Modifier.fillMaxWidth().padding(top = 40.dp).accessGlass().padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The amber hourglass icon is decorative.
        Icon(Icons.Rounded.HourglassTop, null, Modifier.size(40.dp), tint = AccessColors.amber)
        Text("Connexion en attente", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "L'établissement doit approuver cet appareil. La connexion se poursuivra d'elle-même dès la validation.",
            color = AccessColors.textSoft, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        CircularProgressIndicator(Modifier.size(26.dp), color = AccessColors.cyan, strokeWidth = 2.dp)
        // A polling failure that ends the wait appears here, above the cancel button.
        error?.let { ErrorBanner(it) }
        TextButton(onCancel) { Text("Annuler", color = Color.White) }
    }
}

/** Accès parent créé : identifiants à noter avant de continuer. */
@Composable
internal fun CredentialsCard(credentials: ParentCredentials, onContinue: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 40.dp).accessGlass().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Rounded.Badge, null, Modifier.size(40.dp).align(Alignment.CenterHorizontally), tint = AccessColors.mint)
        Text("Votre accès parent est prêt", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Notez ces identifiants : ils servent à vous reconnecter.", color = AccessColors.textSoft, fontSize = 14.sp)
        // The identifier and password each appear in their own glass box, with the label above the
        // value.
        listOf("Identifiant" to credentials.loginId, "Mot de passe" to credentials.password).forEach { (label, value) ->
            Column(Modifier.fillMaxWidth().accessGlass(14).padding(12.dp)) {
                Text(label, color = AccessColors.textSoft, fontSize = 12.sp)
                Text(value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The continue button never shows a loading state.
        LoginButton("Continuer", null, listOf(AccessColors.royal, AccessColors.sky), false, onContinue)
    }
}

@Composable
internal fun SavedAccountsStrip(
    accounts: List<SavedAccount>,
    loading: Boolean,
    schoolName: String,
    otherCount: Int,
    onPick: (SavedAccount) -> Unit,
    onShowAll: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // When the school name is blank, a generic title is used.
        Text(
            if (schoolName.isBlank()) "Comptes sur cet appareil" else "Comptes · $schoolName",
            color = AccessColors.textSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        // The item renderer is built once for the list and called for each index inside the
        // LazyRow.
        val chip = SavedAccountsStripItem(accounts, loading, onPick)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(accounts.size) { chip(this, it) }
        }
        // The hint appears only when there are saved accounts for other schools.
        if (otherCount > 0) OtherSchoolsHint(otherCount, onShowAll)
    }
}

@Composable
internal fun OtherSchoolsHint(count: Int, onClick: () -> Unit) {
    TextButton(onClick) {
        Text("$count compte(s) dans d'autres établissements", color = AccessColors.cyan, fontSize = 13.sp)
    }
}

@Composable
internal fun SecondaryActions(
    hasSavedAccounts: Boolean,
    googleLoading: Boolean,
    onFamilyCode: () -> Unit,
    onPasteCode: () -> Unit,
    onGoogle: () -> Unit,
    onAccounts: () -> Unit,
    onSupport: () -> Unit,
) {
    // The Google button sits above a centred row of text actions that wraps onto more lines on
    // narrow widths.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GoogleSignInButton(onGoogle, googleLoading)
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            TextButton(onFamilyCode) { Text("Nouveau parent", color = Color.White) }
            TextButton(onPasteCode) { Text("Code de ma carte", color = Color.White) }
            // The switch-account action appears only when some accounts are saved.
            if (hasSavedAccounts) TextButton(onAccounts) { Text("Changer de compte", color = Color.White) }
            TextButton(onSupport) { Text("Besoin d'aide ?", color = AccessColors.textSoft) }
        }
    }
}

/** Comptes mémorisés : ceux de l'établissement, puis les autres ; chacun peut être retiré. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AccountsSheet(
    hereAccounts: List<SavedAccount>,
    otherAccounts: List<SavedAccount>,
    schoolName: String,
    loading: Boolean,
    onPick: (SavedAccount) -> Unit,
    onRemove: (SavedAccount) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet closes only through onDismiss; picking an account does not close it here.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = AccessColors.deep) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Changer de compte", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // This school's group comes first, then other schools, and a group with no accounts is
            // dropped along with its title.
            listOf(schoolName.ifBlank { "Cet établissement" } to hereAccounts, "Autres établissements" to otherAccounts)
                .filter { it.second.isNotEmpty() }
                .forEach { (title, accounts) ->
                    Text(title, color = AccessColors.textSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    accounts.forEach { account ->
                        Row(
                            Modifier.fillMaxWidth().accessGlass(16).clickable(enabled = !loading) { onPick(account) }.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The role from the saved account sets the icon, its tint and the
                            // label shown before the school name.
                            val role = accessRoleFor(account.role)
                            Icon(role.icon, null, tint = role.color)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(account.userName, color = Color.White, fontWeight = FontWeight.SemiBold)
                                Text("${role.label} · ${account.schoolName}", color = AccessColors.textSoft, fontSize = 12.sp)
                            }
                            // Removing an account only calls onRemove; the lists change only when
                            // the caller updates the saved accounts state.
                            IconButton({ onRemove(account) }) { AccountRemoveIcon(account) }
                        }
                    }
                }
        }
    }
}
