package com.dortarel.edumanage.ui.screens

/**
 * States of the update flow; only one applies at a time.
 */
private enum class UpdatePhase { PROMPT, NEED_PERMISSION, DOWNLOADING, ERROR }
