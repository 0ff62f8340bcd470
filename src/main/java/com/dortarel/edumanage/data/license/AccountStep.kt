/*
 * A titled step with its text, listed in an AccountSituation.
 */
package com.dortarel.edumanage.data.license

data class AccountStep(val title: String, val text: String)
