package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DisciplineConvocationDto
import com.dortarel.edumanage.data.network.DisciplinePresenceStudentDto
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.media.PickedImage

// State readers and writers used by the convocation, incident and presence screens.

private fun writeConvocationList(state: MutableState<List<DisciplineConvocationDto>>, value: List<DisciplineConvocationDto>) { state.value = value }
/**
 * Each writer replaces the whole value held by the state. Composables that read that state during
 * composition are then scheduled to recompose.
 */
private fun writeConvocationStatus(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationQuery(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationMessage(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationStudentQuery(state: MutableState<String>, value: String) { state.value = value }
/**
 * Passing null clears the chosen student.
 */
private fun writeConvocationStudent(state: MutableState<Student?>, value: Student?) { state.value = value }
private fun writeConvocationDate(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationTime(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationReason(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationNote(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationError(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentStudentQuery(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentStudent(state: MutableState<Student?>, value: Student?) { state.value = value }
private fun writeIncidentDate(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentTime(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentLocation(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentDescription(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentWitness(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentAction(state: MutableState<String>, value: String) { state.value = value }
/**
 * Passing null clears the picked image.
 */
private fun writeIncidentImage(state: MutableState<PickedImage?>, value: PickedImage?) { state.value = value }
/**
 * A read inside a composable subscribes it to later writes. A read from an event handler only
 * takes the current value.
 */
private fun readPresenceNames(state: MutableState<List<String>>): List<String> = state.value
/**
 * Pass a new list instance. Changing elements inside the list already held does not notify the
 * state, so readers would not recompose.
 */
private fun writePresenceNames(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun readPresenceCode(state: MutableState<String?>): String? = state.value
/**
 * Null is stored as is, so readers of the code must handle it.
 */
private fun writePresenceCode(state: MutableState<String?>, value: String?) { state.value = value }
private fun readPresenceRecords(state: MutableState<List<DisciplinePresenceStudentDto>>): List<DisciplinePresenceStudentDto> = state.value
/**
 * As with the names, replace the list rather than altering the current one so that readers
 * recompose.
 */
private fun writePresenceRecords(state: MutableState<List<DisciplinePresenceStudentDto>>, value: List<DisciplinePresenceStudentDto>) { state.value = value }
private fun readPresenceQuery(state: MutableState<String>): String = state.value
private fun writePresenceQuery(state: MutableState<String>, value: String) { state.value = value }
private fun readPresenceToggle(state: MutableState<Boolean>): Boolean = state.value
private fun writePresenceToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPresenceDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writePresenceDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPresenceNote(state: MutableState<String>): String = state.value
private fun writePresenceNote(state: MutableState<String>, value: String) { state.value = value }
private fun readPresenceReason(state: MutableState<String>): String = state.value
private fun writePresenceReason(state: MutableState<String>, value: String) { state.value = value }
