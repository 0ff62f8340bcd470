/*
 * A column-scoped loading placeholder that passes lines = 3 to NativeLoading, shared as one
 * instance.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.native_.NativeLoading

internal val `lambda$850017659`: @Composable ColumnScope.() -> Unit = { NativeLoading(lines = 3) }
