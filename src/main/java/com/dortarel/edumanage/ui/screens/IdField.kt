/*
 * Holds one input field's key, label and kind, which defaults to "text".
 */
package com.dortarel.edumanage.ui.screens

internal data class IdField(val key: String, val label: String, val kind: String = "text")
