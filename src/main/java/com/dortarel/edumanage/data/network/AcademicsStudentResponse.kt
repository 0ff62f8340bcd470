package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Fiche d'identité d'un élève. */
@Serializable
data class AcademicsStudentResponse(
    val student: AcademicsStudentFull = AcademicsStudentFull(),
)
