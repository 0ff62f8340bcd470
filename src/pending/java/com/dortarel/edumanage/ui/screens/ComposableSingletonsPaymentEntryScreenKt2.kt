/*
 * A fixed composable drawing an EduSectionTitle labelled "Trimestre", created once and reused.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.components.EduSectionTitle

internal val `lambda$-1283708126`: @Composable () -> Unit = { EduSectionTitle(text = "Trimestre") }
