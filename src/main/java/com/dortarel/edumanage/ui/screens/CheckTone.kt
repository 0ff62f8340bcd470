/*
 * Tones tagging a check result message: info, success or offline.
 */
package com.dortarel.edumanage.ui.screens

enum class CheckTone { INFO, SUCCESS, OFFLINE }
