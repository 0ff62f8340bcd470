/*
 * Returns only the first character, uppercased; empty input gives empty.
 */
package com.dortarel.edumanage.ui.screens.evaluator

private object CapitalizeFirstLetter : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence = it.take(1).uppercase()
}
