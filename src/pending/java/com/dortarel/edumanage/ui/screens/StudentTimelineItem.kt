/*
 * Bundles the texts, icon and color for one timeline entry.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only this file can use it, and entries with equal fields compare equal.
 */
private data class StudentTimelineItem(
    val title: String,      
    val subtitle: String,   
    val date: String,
    val icon: ImageVector,
    val color: Color,
    val tag: String         
)
