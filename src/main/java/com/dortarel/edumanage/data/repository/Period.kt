/*
 * Holds a period's code and name, with an active flag that defaults to false.
 */
package com.dortarel.edumanage.data.repository

data class Period(val code: String, val nom: String, val active: Boolean = false)
