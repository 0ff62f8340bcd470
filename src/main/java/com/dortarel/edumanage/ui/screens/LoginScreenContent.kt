/*
 * Renders the whole login screen inside a BoxWithConstraints and picks one of three exclusive
 * states: a waiting card, an activated-credentials card, or the login form. Every piece of state
 * lives in MutableState holders owned by the caller. invoke reads and writes those holders through
 * property delegates. LoginPanelContent and LoginErrorContent receive the same
 * holders, so a write in any of them recomposes all readers. The layout adapts to the available
 * height. Account restore, Google sign-in and login completion are handed to restoreAccount,
 * startGoogle and finishLogin, and most of these entry points are skipped while loading is true.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.network.AppBranding
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.ParentCredentials
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.prefs.SavedAccount
import com.dortarel.edumanage.ui.screens.login.AccessAurora
import com.dortarel.edumanage.ui.screens.login.AccessColors
import com.dortarel.edumanage.ui.screens.login.AccessOrbit
import com.dortarel.edumanage.ui.screens.login.AccessRecognition
import com.dortarel.edumanage.ui.screens.login.AccessRole
import com.dortarel.edumanage.ui.screens.login.AccessSpacer
import com.dortarel.edumanage.ui.screens.login.SchoolLoginBackdrop
import com.dortarel.edumanage.ui.screens.login.SchoolLoginHero
import com.dortarel.edumanage.ui.screens.login.accessRoleFor
import com.dortarel.edumanage.ui.screens.login.schoolTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the callbacks, services and state holders the screen needs so invoke can be called as a
 * composable lambda. Each MutableState is the caller's own object, so writes here are visible to
 * the caller.
 */
internal class LoginScreenContent(
    private val brand: AppBranding?,
    private val school: SchoolConfig?,
    private val onPickSchool: () -> Unit,
    private val hereAccounts: List<SavedAccount>,
    private val otherAccounts: List<SavedAccount>,
    private val scope: CoroutineScope,
    private val prefs: AppPreferences,
    private val api: EduApiClient,
    private val uriHandler: UriHandler,
    private val pendingPollState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val activatedCredsState: MutableState<ParentCredentials?>,
    private val recognizedState: MutableState<Pair<AccessRole, String>?>,
    private val panelState: MutableState<Int>,
    private val showAccountsState: MutableState<Boolean>,
    private val scan: () -> Unit,
    private val scanImage: () -> Unit,
    private val identifierState: MutableState<String>,
    private val secretState: MutableState<String>,
    private val recognizedEvaluatorState: MutableState<Boolean>,
    private val showForgotState: MutableState<Boolean>,
    private val familyCodeState: MutableState<String>,
    private val pastedState: MutableState<String>,
    private val savedAccountsState: MutableState<List<SavedAccount>>,
    private val googleLoadingState: MutableState<Boolean>,
    private val showSupportState: MutableState<Boolean>,
    private val onEvaluator: () -> Unit,
    private val licenseHub: LicenseManager,
    private val onLoggedIn: (Boolean) -> Unit
) {
  @Composable
  operator fun invoke(boxScope: BoxWithConstraintsScope) {
    // These are delegated vars, so an assignment such as pendingPoll = null writes straight into
    // pendingPollState for every reader.
    var pendingPoll: String? by pendingPollState
    var loading: Boolean by loadingState
    var error: String? by errorState
    var activatedCreds: ParentCredentials? by activatedCredsState
    var recognized: Pair<AccessRole, String>? by recognizedState
    var panel: Int by panelState
    var showAccounts: Boolean by showAccountsState
    var recognizedEvaluator: Boolean by recognizedEvaluatorState
    var savedAccounts: List<SavedAccount> by savedAccountsState
    // Read-only here; only startGoogle is handed googleLoadingState to change it.
    val googleLoading: Boolean by googleLoadingState
    var showSupport: Boolean by showSupportState
    // Écran bas : espacements et tailles de texte réduits
    val compact: Boolean = boxScope.maxHeight < 680.dp
    // Example: a 640 dp tall box is compact, and a 700 dp one is not.
    val maxHeight: Dp = boxScope.maxHeight
    // splash is null when brand is null or when safeUrl yields null, and in that case no
    // background image is drawn.
    val splash: String? = brand?.let { branding: AppBranding ->
        branding.safeUrl(branding.splashUrl)
    }
    if (splash != null) {
      // The splash is cropped to fill the box and drawn at 16% opacity so it stays a faint texture
      // behind the content.
      AsyncImage(model = splash,
          contentDescription = null,
          modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.16f },
          contentScale = ContentScale.Crop)
    }
    // Paint order matters because later children of the box draw over earlier ones: splash,
    // aurora, school backdrop, the scrolling column, then the recognition banner on top.
    AccessAurora()
    // Si établissement choisi : décor de l'établissement en arrière-plan
    if (school != null) {
      SchoolLoginBackdrop(schoolTheme(brand))
    }
    val modifier: Modifier =
        with(boxScope) { Modifier.align(Alignment.TopCenter) }.widthIn(max = 520.dp).fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().verticalScroll(
            rememberScrollState()).padding(horizontal = 22.dp)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment =
        Alignment.CenterHorizontally) {
      AccessSpacer(10)
      // Écrans très hauts : marge supérieure proportionnelle, plafonnée à 260 dp
      if (maxHeight > 1000.dp) {
        // Half of the height above 1000 dp, capped. Example: 1200 dp gives 100 dp, and 1600 dp
        // gives 300 dp, which is cut down to 260 dp.
        Spacer(Modifier.height(((maxHeight - 1000.dp) / 2).coerceAtMost(260.dp)))
      }
      // Sélecteur d'établissement : seulement pour les autonomes
      if (school == null) {
        SchoolPill("Choisir mon établissement", null, onPickSchool)
        AccessSpacer(6)
      }
      // ============ ÉTAT : en attente QR parent ============
      if (pendingPoll != null) {
        // Dismissing clears pendingPoll, loading and error together so the form comes back without
        // a stale spinner or message.
        WaitingCard({
          pendingPoll = null
          loading = false
          error = null
        }, error)
      } else if (activatedCreds != null) {
        // The delegate is read again here; the branch condition has just confirmed it is non-null,
        // which is what the !! relies on.
        CredentialsCard(activatedCreds!!, {
          activatedCreds = null
          // Clearing the credentials and setting a parent recognition hands control to the banner
          // at the bottom, whose confirm action runs finishLogin.
          recognized = accessRoleFor("parent") to "Parent"
        })
      } else {
        // ============ ÉTAT : formulaire (QR ou Identifiants) ============
        if (school == null) {
          // Logo via orbite animée ; pas de logo officiel.
          AccessOrbit(Modifier.fillMaxWidth().height(if (panel == 0) if (compact)
              200.dp else 300.dp else if (compact) 130.dp else 190.dp), loading)
          // The orbit above is 300 dp tall on panel 0 and 190 dp on other panels, with 200 dp and
          // 130 dp used in compact mode.
          Text(text = "Bienvenue", color = Color.White, fontSize =
              (if (compact) 25 else 30).sp, fontWeight = FontWeight.Bold, textAlign =
              TextAlign.Center)
        } else {
          // Hero établissement : logo officiel et nom
          AccessSpacer(8)
          // panel != 0 is true whenever any panel other than the first is showing.
          SchoolLoginHero(brand, school.ecoleNom, school.logoUrl, loading, panel != 0, onPickSchool)
          AccessSpacer(if (compact) 10 else 18)
          if (panel == 0) {
            Text(text = "Connexion à votre espace", color = Color.White,
                fontSize = (if (compact) 19 else 22).sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
          }
        }
        AccessSpacer(6)
        if (panel == 0) {
          Text(text = "Scannez votre carte ou utilisez vos identifiants.", color
              = Color.White.copy(alpha = 0.9f), fontSize = (if (compact) 13 else 15).sp,
              textAlign = TextAlign.Center, lineHeight = (if (compact) 18 else 21).sp)
        }
        AccessSpacer(if (compact) 12 else 20)
        // Comptes de CET établissement ; les autres sont signalés à part.
        if (panel == 0 && hereAccounts.isNotEmpty()) {
          // Shown only on panel 0 when this school has saved accounts, and it also receives the
          // count of other schools' accounts. A tap on an account is ignored while a request is
          // loading.
          SavedAccountsStrip(hereAccounts, loading, school?.ecoleNom ?: "", otherAccounts.size,
              { a: SavedAccount ->
                if (!loading) {
                  restoreAccount(scope, loadingState, errorState, api, prefs, recognizedState, a)
                }
              }, {
                showAccounts = true
              })
          AccessSpacer(14)
        } else if (panel == 0 && otherAccounts.isNotEmpty()) {
          // This hint appears only when there are no accounts for this school but some exist for
          // other schools.
          OtherSchoolsHint(otherAccounts.size, {
            showAccounts = true
          })
          AccessSpacer(14)
        }
        // The accent follows the school theme when a school is chosen, otherwise the fixed royal
        // colour. It is passed into the panel content.
        val accent: Color = if (school != null)
            schoolTheme(brand).primary
        else
            AccessColors.royal
        // Transition animée entre les panneaux (slide + fondu).
        val panelContent = LoginPanelContent(scope, api, accent, school, brand, scan, scanImage,
            identifierState, errorState, secretState, loadingState, prefs, recognizedEvaluatorState,
            recognizedState, pendingPollState, showForgotState, panelState, familyCodeState,
            activatedCredsState, pastedState)
        // AnimatedContent keys on panel. The new panel fades in over 260 ms while sliding up from
        // one sixth of its height over 320 ms, and the old one fades out in 160 ms. Example: 600
        // px of content starts 100 px lower.
        AnimatedContent(targetState = panel, transitionSpec = {
          (fadeIn(animationSpec = tween(durationMillis = 260)) +
              slideInVertically(animationSpec = tween(durationMillis = 320)) { fullHeight: Int ->
                fullHeight / 6
              }) togetherWith fadeOut(animationSpec = tween(durationMillis = 160))
        }, label = "panel") { target: Int ->
          panelContent(this, target)
        }
        // The error block expands in whenever errorState becomes non-null and shrinks away when it
        // is cleared.
        val errorContent = LoginErrorContent(errorState)
        AnimatedVisibility(visible = error != null, enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()) {
          errorContent(this)
        }
        AccessSpacer(18)
        // Secondary actions exist only on panel 0. Switching to panel 2 or 3 also clears error so
        // an old message does not carry onto the new panel.
        if (panel == 0) {
          // ---- Sous CTA : actions secondaires ----
          SecondaryActions(savedAccounts.isNotEmpty(), googleLoading,
              {
                panel = 2
                error = null
              }, {
                panel = 3
                error = null
              }, {
                // Starting Google sign-in is skipped while another request is loading.
                if (!loading) {
                  startGoogle(school, errorState, googleLoadingState, uriHandler)
                }
              }, {
                showAccounts = true
              }, {
                showSupport = true
              })
        }
        // ---- Sélecteur de compte (bottom sheet) ----
        if (showAccounts && savedAccounts.isNotEmpty() && panel == 0) {
          AccountsSheet(hereAccounts, otherAccounts, school?.ecoleNom ?: "", loading,
              { account: SavedAccount ->
                showAccounts = false
                if (!loading) {
                  restoreAccount(scope, loadingState, errorState, api, prefs, recognizedState, account)
                }
              }, { account: SavedAccount ->
                prefs.removeSavedAccount(account)
                // The list is re-read from prefs after removal so the screen shows what is
                // actually stored. The sheet closes once the list is empty.
                savedAccounts = prefs.savedAccounts
                if (savedAccounts.isEmpty()) {
                  showAccounts = false
                }
              }, {
                showAccounts = false
              })
        }
      }
      AccessSpacer(28)
    }
    // La bannière de reconnaissance s'affiche par-dessus l'écran.
    val recognizedPair: Pair<AccessRole, String>? = recognized
    // The banner is drawn outside the column, so it overlays the form in every state while
    // recognized is set.
    if (recognizedPair != null) {
      val role: AccessRole = recognizedPair.component1()
      val personName: String = recognizedPair.component2()
      AccessRecognition(role, personName, {
        // For an evaluator, recognized and the flag are cleared before onEvaluator so the banner
        // does not linger. Otherwise loading is set to true before finishLogin, which blocks the
        // guarded actions above.
        if (recognizedEvaluator) {
          recognized = null
          recognizedEvaluator = false
          onEvaluator()
        } else {
          loading = true
          finishLogin(scope, onLoggedIn, licenseHub, loadingState, recognizedState, errorState)
        }
      })
    }
  }
}
