package com.dortarel.edumanage.ui.screens

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Résultat en attente du retour OAuth Google (code ou erreur, vides ramenés à null).
 */
object GoogleAuthLink {
    data class Result(val code: String?, val error: String?)
    val pending = MutableStateFlow<Result?>(null)

    fun deliver(code: String?, error: String?) {
        pending.value = Result(code?.takeIf { it.isNotBlank() }, error?.takeIf { it.isNotBlank() })
    }
}
