/*
 * Declares three steps whose entries and ordinals follow the order CLASSES, COURSES, ENTRY.
 */
package com.dortarel.edumanage.ui.screens

internal enum class NotesStep { CLASSES, COURSES, ENTRY }
