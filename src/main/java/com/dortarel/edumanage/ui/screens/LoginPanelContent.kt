/*
 * Shows one of four login panels, chosen by an integer index, as the content lambda of an animated
 * content transition. The caller owns all state: field text, loading flag, error message and panel
 * index. This class only reads and writes those MutableState holders, so the values outlive each
 * panel swap. Editing a field or going back always clears the error. Submissions hand the same
 * holders to the submitter functions. The home actions open panel 1 or start a scan, and every
 * sub-panel's back action returns to index 0.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.ui.screens.login.AccessColors
import com.dortarel.edumanage.ui.screens.login.AccessRole
import com.dortarel.edumanage.ui.screens.login.schoolTheme

/**
 * Implements the composable function type that AnimatedContent takes as its content, so an
 * instance can be passed directly as that lambda, and the Int it receives is the target panel
 * index. Most constructor parameters are MutableState holders shared with the caller and with the
 * submit functions.
 */
internal class LoginPanelContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: com.dortarel.edumanage.data.network.EduApiClient,
    private val accent: Color,
    private val school: SchoolConfig?,
    private val brand: com.dortarel.edumanage.data.network.AppBranding?,
    private val scan: () -> Unit,
    private val scanImage: () -> Unit,
    private val identifierState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val secretState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val prefs: com.dortarel.edumanage.data.prefs.AppPreferences,
    private val recognizedEvaluatorState: MutableState<Boolean>,
    private val recognizedState: MutableState<Pair<AccessRole, String>?>,
    private val pendingPollState: MutableState<String?>,
    private val showForgotState: MutableState<Boolean>,
    private val panelState: MutableState<Int>,
    private val familyCodeState: MutableState<String>,
    private val activatedCredsState: MutableState<com.dortarel.edumanage.data.network.ParentCredentials?>,
    private val pastedState: MutableState<String>,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, panelIndex: Int) {
        val panel = panelIndex
        // The when below treats every index other than 1, 2 and 3, including 0, as the home
        // screen. There, both scan callbacks do nothing while loading is true, and otherwise clear
        // the error before calling the caller's scan function.
        Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 0 = home actions, 1 = credentials, 2 = family code, 3 = pasted card code
                    when (panel) {
                        // Each keystroke stores the text and clears errorState, so a stale message
                        // disappears as soon as the user edits. The submit lambda is remembered
                        // with only scope and api as keys, and it passes the holders themselves,
                        // so the values they hold when the button is pressed are the ones used.
                        1 ->
                            CredentialsPanel(
                                identifier = identifierState.value,
                                onIdentifierChange = { identifierState.value = it; errorState.value = null },
                                secret = secretState.value,
                                onSecretChange = { secretState.value = it; errorState.value = null },
                                loading = loadingState.value,
                                onSubmit = remember(scope, api) {
                                    {
                                        submitCredentials(scope, identifierState, secretState, loadingState, errorState, api, prefs, recognizedEvaluatorState, recognizedState, pendingPollState)
                                    }
                                },
                                onForgot = { showForgotState.value = true },
                                onBack = { panelState.value = 0; errorState.value = null },
                                accent = accent,
                            )

                        // Family-code input is uppercased as it is typed, so "ab12" is stored as
                        // "AB12". The submitter also receives activatedCredsState and
                        // recognizedState.
                        2 ->
                            SingleFieldPanel(
                                title = "Nouveau parent",
                                helper = "Entrez le code famille remis par l'école.",
                                value = familyCodeState.value,
                                onValueChange = {
                                    familyCodeState.value = it.uppercase()
                                    errorState.value = null
                                },
                                label = "Code famille",
                                icon = Icons.Rounded.Key,
                                submitText = "Créer mon accès parent",
                                loading = loadingState.value,
                                onSubmit = remember(scope, api) {
                                    { submitFamilyCode(scope, familyCodeState, loadingState, errorState, api, activatedCredsState, recognizedState) }
                                },
                                onBack = { panelState.value = 0; errorState.value = null },
                                accent = accent,
                            )

                        // Unlike panel 2, the pasted card code is stored exactly as typed or
                        // pasted.
                        3 ->
                            SingleFieldPanel(
                                title = "Code de ma carte",
                                helper = "Collez le code imprimé sous le QR de votre carte.",
                                value = pastedState.value,
                                onValueChange = { pastedState.value = it; errorState.value = null },
                                label = "Lien ou code",
                                icon = Icons.Rounded.QrCode,
                                submitText = "Continuer",
                                loading = loadingState.value,
                                onSubmit = remember(scope, api) {
                                    {
                                        // raw is read from pastedState inside the lambda, so the
                                        // text present when Continuer is pressed is submitted,
                                        // even though the lambda itself is remembered.
                                        submitQr(
                                            scope = scope,
                                            loadingState = loadingState,
                                            errorState = errorState,
                                            api = api,
                                            prefs = prefs,
                                            recognizedEvaluatorState = recognizedEvaluatorState,
                                            recognizedState = recognizedState,
                                            pendingPollState = pendingPollState,
                                            raw = pastedState.value,
                                        )
                                    }
                                },
                                onBack = { panelState.value = 0; errorState.value = null },
                                accent = accent,
                            )

                        else ->
                            HomeActions(
                                loading = loadingState.value,
                                onScan = { if (!loadingState.value) { errorState.value = null; scan() } },
                                onCreate = { panelState.value = 1; errorState.value = null },
                                theme = if (school != null) {
                                    // When a school is configured, the three theme colours come
                                    // from brand through schoolTheme, in deep, primary, accent
                                    // order. The test is on school, but the colours come from
                                    // brand.
                                    val st = schoolTheme(brand)
                                    listOf(st.deep, st.primary, st.accent)
                                } else {
                                    // Without a school, fixed AccessColors fill the same three
                                    // slots.
                                    listOf(AccessColors.royal, AccessColors.sky, AccessColors.cyan)
                                },
                                onScanImage = { if (!loadingState.value) { errorState.value = null; scanImage() } },
                            )
                    }
                }
    }
}
