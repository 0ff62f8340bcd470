/*
 * Holds a book's identity and its copy counts, both defaulting to zero.
 */
package com.dortarel.edumanage.data.repository

data class Book(
    val id: String,
    val titre: String,
    val code: String,
    val exemplaires: Int = 0,
    val disponibles: Int = 0
)
