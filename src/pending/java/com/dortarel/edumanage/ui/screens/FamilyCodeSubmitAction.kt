/*
 * Wraps the family-code form's state holders, API client and scope in a callable with no
 * arguments. Each invoke hands these on to submitFamilyCode and keeps nothing between calls.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.ParentCredentials
import com.dortarel.edumanage.ui.screens.login.AccessRole
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

// File: com/dortarel/edumanage/ui/screens/FamilyCodeSubmitAction.kt
private class FamilyCodeSubmitAction(
    private val scope: CoroutineScope, private val familyCode: MutableState<String>,
    private val loading: MutableState<Boolean>, private val error: MutableState<String>,
    private val api: EduApiClient,
    private val activatedCreds: MutableState<ParentCredentials?>,
    private val recognized: MutableState<Pair<AccessRole, String>?>
) : () -> Unit {
    override fun invoke() {
        // Passing the holders lets submitFamilyCode read the current code and set loading, error,
        // activatedCreds and recognized.
        submitFamilyCode(scope, familyCode, loading, error, api, activatedCreds, recognized)
    }
}
