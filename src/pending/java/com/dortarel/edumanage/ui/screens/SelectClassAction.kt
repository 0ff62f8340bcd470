/*
 * Click callback that writes its fixed ClassOption into the shared selection state, replacing any
 * earlier choice.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.ClassOption

class SelectClassAction(
    private val option: ClassOption,
    private val selectedClass: MutableState<ClassOption?>,
) : () -> Unit {
    override fun invoke() {
        selectedClass.value = option
    }
}
