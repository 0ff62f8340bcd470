package com.dortarel.edumanage.ui.screens.finance

/**
 * Route de l'espace Finances : un `slug` et ses paramètres.
 */
private data class FinRoute(
    val slug: String,
    val params: Map<String, String>,
)
