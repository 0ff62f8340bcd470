package com.dortarel.edumanage.data.network

/**
 * Résultat d'un chargement : la valeur, et un drapeau `offline` indiquant qu'elle a été obtenue
 * hors ligne.
 */
data class Loaded<T>(val value: T, val offline: Boolean)
