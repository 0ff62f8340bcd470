/*
 * A fixed composable drawing an EduSectionTitle labelled "Type de frais", reused across
 * compositions.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.components.EduSectionTitle

internal val `lambda$728685087`: @Composable () -> Unit = { EduSectionTitle(text = "Type de frais") }
