/*
 * Plain record, with no serialization annotation, holding a rejected value, its identifiers and a
 * message.
 */
package com.dortarel.edumanage.data.network

data class DraftRejection(
    val idAttrib: Int,
    val periode: String,
    val matricule: String,
    val value: String,
    val message: String,
)
