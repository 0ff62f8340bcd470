package com.dortarel.edumanage.ui.screens.portals

/** Texte en attente, identifié par une clé ; failed signale un échec. */
data class Pending(val key: Int, val text: String, val failed: Boolean = false)
