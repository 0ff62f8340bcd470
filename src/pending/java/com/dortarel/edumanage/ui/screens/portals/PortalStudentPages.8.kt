/*
 * Every function here either returns the current value of the Compose state holder it is given or
 * overwrites it, with no checks, conversion or other work. Nothing is kept between calls, so each
 * function acts only on the holder passed in and the calls need no order. Writers take
 * MutableState, so a new value reaches any composable that read that holder.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dortarel.edumanage.data.network.PortalProfileResponse
import com.dortarel.edumanage.data.network.PortalVerificationResponse

// State readers and writers behind the delegated state of the portal screens, profile form,
// photo card, corrections card and publication status.
private fun setPortalVerificationText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Passing null clears the stored response. Any non-null response replaces the previous one.
 */
private fun setPortalVerificationResponse(state: MutableState<PortalVerificationResponse?>, value: PortalVerificationResponse?) { state.value = value }
private fun setPortalVerificationOtherText(state: MutableState<String?>, value: String?) { state.value = value }

private fun setPortalProfileResponse(state: MutableState<PortalProfileResponse?>, value: PortalProfileResponse?) { state.value = value }
private fun setPortalProfileText(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * The String and the Boolean are stored as one pair, so a single write replaces both together, and
 * null clears both.
 */
private fun setPortalProfilePair(state: MutableState<Pair<String, Boolean>?>, value: Pair<String, Boolean>?) { state.value = value }

/**
 * Each reader returns the value at the moment of the call. A caller that keeps the result will not
 * see later writes to the same holder.
 */
private fun correctionsCardFirstText(state: MutableState<String?>): String? = state.value
private fun setCorrectionsCardFirstText(state: MutableState<String?>, value: String?) { state.value = value }
private fun correctionsCardSecondText(state: MutableState<String?>): String? = state.value
private fun setCorrectionsCardSecondText(state: MutableState<String?>, value: String?) { state.value = value }
private fun correctionsCardThirdText(state: MutableState<String?>): String? = state.value
private fun setCorrectionsCardThirdText(state: MutableState<String?>, value: String?) { state.value = value }
private fun correctionsCardFourthText(state: MutableState<String?>): String? = state.value
private fun setCorrectionsCardFourthText(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Each field setter accepts any String, even an empty one, and stores it unchanged without
 * trimming or validation.
 */
private fun setProfileFormField1(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileFormField2(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileFormField3(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileFormField4(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileFormField5(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileFormField6(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileFormField7(state: MutableState<String>, value: String) { state.value = value }

/**
 * The getter and setter read and write the same plain Boolean holder.
 */
private fun correctionsCardFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setCorrectionsCardFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun correctionsCardOtherFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setCorrectionsCardOtherFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Null is accepted and stored as-is, so a photo value can be cleared.
 */
private fun setStudentPhotoFirst(state: MutableState<String?>, value: String?) { state.value = value }
private fun setStudentPhotoSecond(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Because this takes a read-only State, nothing here can write the progress. It returns whatever
 * Float the producer holds, with no clamping to a range.
 */
private fun publicationStatusProgress(state: State<Float>): Float = state.value
