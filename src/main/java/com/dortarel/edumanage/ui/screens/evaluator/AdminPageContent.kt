/*
 * Chooses which admin page to draw from the current AdminNav value and gives each page the shared
 * EduApiClient and a way back. Only the home page can change nav, and only the accounts and links
 * pages can write secret.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvaActionResult

@Composable
internal fun AnimatedContentScope.AdminPageContent(
    page: AdminNav,
    api: EduApiClient,
    onBack: () -> Unit,
    nav: androidx.compose.runtime.MutableState<AdminNav>,
    onOpenWeb: (String, String) -> Unit,
    onOpenModule: (String) -> Unit,
    back: () -> Unit,
    refreshKey: androidx.compose.runtime.MutableIntState,
    secret: androidx.compose.runtime.MutableState<EvaActionResult?>,
) {
    when (page) {
        // Home gets the plain value of refreshKey, so a new key recomposes it with fresh data. It
        // gets onBack, while the other pages get back.
        AdminNav.Home ->
            AdminHome(
                api,
                refreshKey.intValue,
                onBack,
                { nav.value = it },
                onOpenWeb,
                onOpenModule,
            )

        AdminNav.Approvals -> ApprovalsPage(api, back)
        AdminNav.Teams -> TeamsPage(api, back)
        // The callback stores the page's result in secret, replacing any earlier one.
        AdminNav.Accounts ->
            AccountsPage(api, back, { secret.value = it })

        AdminNav.Links ->
            LinksPage(api, back, { secret.value = it })

        AdminNav.Oversight -> OversightPage(api, back)
        AdminNav.Journal -> JournalPage(api, back)
    }
}
