package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.runtime.Composable

/** Affiche l'écran natif du libellé ; renvoie false si le libellé n'est pas géré ici. */
@Composable
fun FinanceRegistryScreen(label: String, onBack: () -> Unit, onOpenModule: (String) -> Unit): Boolean {
    // État des caisses : écran dédié
    if (label == "État des caisses") {
        // This check must come before the "fin:" test, since otherwise this unprefixed label would
        // make the function return false.
        CashStateScreen(onBack); return true
    }
    // Pages du module discipline
    if (label.startsWith("disc:")) {
        val t = label.removePrefix("disc:")
        // With no '?', substringBefore keeps the whole suffix and the query string is empty;
        // "liste?classe=3" gives page "liste" and query "classe=3".
        ServerPageScreen(DisciplineModule, t.substringBefore('?'), parseQuery(t.substringAfter('?', "")), onBack, onOpenModule)
        return true
    }
    // Labels with any other prefix are left for the caller to handle.
    if (!label.startsWith("fin:")) return false
    val target = label.removePrefix("fin:")
    // The part before '?' is an identifier such as "sal_gestion", the same form as the
    // FINANCE_WEB_PATHS keys.
    FinancePageScreen(target.substringBefore('?'), parseQuery(target.substringAfter('?', "")), onBack, onOpenModule)
    return true
}
