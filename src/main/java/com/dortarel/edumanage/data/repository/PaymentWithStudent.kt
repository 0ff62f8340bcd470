package com.dortarel.edumanage.data.repository

/** Un versement avec l'identité de l'élève. */
data class PaymentWithStudent(val matricule: String, val studentName: String, val payment: Payment)
