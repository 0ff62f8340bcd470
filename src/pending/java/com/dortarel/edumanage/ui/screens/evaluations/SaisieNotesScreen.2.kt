/*
 * Decides what one back press does: it clears the first non-null selection among three held
 * states, checked in a fixed order, and calls onBack only when none of them is set.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.network.SnCours
import com.dortarel.edumanage.data.network.SnMineduc
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Back-arrow behaviour: unwind sub-levels before leaving the module. */
private fun handleBack(
    onBack: () -> Unit,
    mineducState: MutableState<SnMineduc?>,
    coursState: MutableState<SnCours?>,
    clearCountState: MutableIntState,
    textState: MutableState<String?>,
) {
    // These delegated locals read and write through the passed MutableState objects, so each
    // assignment below updates the caller's remembered state and triggers recomposition there.
    var selectedMineduc by mineducState
    var selectedCours by coursState
    var clearCount by clearCountState
    var selectedText by textState
    // Only one level is cleared per press; with both a cours and a mineduc selected, the first
    // press clears the mineduc and a second press clears the cours.
    when {
        selectedMineduc != null -> selectedMineduc = null
        // This is the only branch that bumps clearCount; it rises by one each time a cours is
        // dropped and is never reset here.
        selectedCours != null -> { selectedCours = null; clearCount++ }
        // Text is cleared only once mineduc and cours are both null.
        selectedText != null -> selectedText = null
        else -> onBack()
    }
}
