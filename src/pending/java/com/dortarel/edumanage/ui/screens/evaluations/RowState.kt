package com.dortarel.edumanage.ui.screens.evaluations

/**
 * File-private, so these five states are visible only within this file.
 */
private enum class RowState { SAVED, DRAFT, SENDING, ERROR, EMPTY }
