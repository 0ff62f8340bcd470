package com.dortarel.edumanage.ui.screens.evaluations

/**
 * File-private, so only code in this file can refer to these steps.
 */
private enum class MineducStep { CLASSES, ROWS, ENTRY }
