package com.dortarel.edumanage.ui.screens

/**
 * kinds is a Set, so listing a kind twice has no effect.
 */
private data class NotifFilter(val key: String, val label: String, val kinds: Set<String>)
