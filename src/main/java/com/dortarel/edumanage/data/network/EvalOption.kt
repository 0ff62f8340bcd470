/*
 * Holds a code and a nom; equality and hashing compare both values.
 */
package com.dortarel.edumanage.data.network

data class EvalOption(val code: String, val nom: String)
