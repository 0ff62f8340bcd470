/*
 * Shared building blocks for the system screens: a loader that runs a suspend load function and
 * picks what to show, plus small cards and rows for label/value pairs, metrics and OK/KO status.
 * The loader keeps its own loading and error state with remember, while the caller keeps the
 * loaded data and reports emptiness only through isEmpty. A load runs on first composition,
 * whenever reloadKey changes, and on each tap of the refresh action.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch

@Composable
fun SystemScreenLoader(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    reloadKey: Any? = Unit,
    showBackButton: Boolean = true,
    load: suspend () -> Result<*>,
    onError: (String) -> Unit = {},
    emptyTitle: String = "Aucune donnée",
    emptyMessage: String = "Rien à afficher pour le moment.",
    icon: ImageVector = Icons.Outlined.CloudOff,
    isEmpty: () -> Boolean = { false },
    content: @Composable () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the skeleton before the launched effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Sets loading synchronously, then runs load in the composition-bound scope, so leaving the
    // screen cancels an in-flight load.
    fun reload() {
        loading = true
        scope.launch {
            load()
                .onSuccess {
                    // Success clears an earlier error, so a banner left by a previous failed
                    // attempt disappears.
                    error = null
                }
                .onFailure {
                    // The banner falls back to a default message when the throwable has none, but
                    // onError gets the raw message or an empty string.
                    error = it.message ?: "Impossible de charger les données."
                    onError(it.message.orEmpty())
                }
            // Reached after either outcome, so the skeleton is replaced whether the Result
            // succeeded or failed.
            loading = false
        }
    }

    // The default key Unit never changes, so this runs once per entry into composition; pass a
    // changing key to reload from outside.
    LaunchedEffect(reloadKey) { reload() }

    EduScreenScaffold(
        title = title,
        onBack = onBack,
        subtitle = subtitle,
        showBackButton = showBackButton,
        actions = {
            IconButton(onClick = ::reload) {
                Icon(Icons.Outlined.Refresh, contentDescription = "Recharger")
            }
        },
    ) {
        // Shown above every branch, so a failure with data already present still renders the
        // content beneath the red banner.
        error?.let {
            EduBanner(it, color = EduColors.red)
        }

        when {
            loading -> EduSkeletonList(5)
            // Branch order matters: loading wins first; then a failure with empty data shows the
            // error text, e.g. failed load plus isEmpty() true gives "Accès indisponible" instead
            // of emptyTitle.
            error != null && isEmpty() -> EduEmptyState(
                title = "Accès indisponible",
                message = error ?: "",
                icon = icon,
            )
            // Only reached without an error, so emptyTitle and emptyMessage describe a successful
            // load that returned nothing.
            isEmpty() -> EduEmptyState(
                title = emptyTitle,
                message = emptyMessage,
                icon = icon,
            )
            else -> content()
        }
    }
}

@Composable
fun SystemInfoCard(label: String, value: String, modifier: Modifier = Modifier) {
    EduCard(modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, color = EduColors.textMuted, fontSize = 12.sp)
            Text(value, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        }
    }
}

@Composable
fun SystemMetricRow(items: List<Pair<String, String>>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Value is drawn above its label, and equal weights split the width evenly, e.g. three
        // items each get a third minus two 12 dp gaps.
        items.forEach { (label, value) ->
            Column(modifier = Modifier.weight(1f)) {
                Text(value, fontWeight = FontWeight.Black, fontSize = 18.sp)
                Text(label, color = EduColors.textMuted, fontSize = 11.sp)
            }
        }
    }
}

@Composable
fun SystemStatusRow(label: String, ok: Boolean, detail: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the text column take the remaining width so the pill keeps its size at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.Medium, fontSize = 14.sp)
            Text(detail, color = EduColors.textMuted, fontSize = 12.sp)
        }
        EduStatusPill(
            if (ok) "OK" else "KO",
            if (ok) EduColors.green else EduColors.red,
        )
    }
}
