/*
 * A fixed composable drawing an EduSectionTitle labelled "Mode de paiement", reused across
 * compositions.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.components.EduSectionTitle

internal val `lambda$818745377`: @Composable () -> Unit = { EduSectionTitle(text = "Mode de paiement") }
