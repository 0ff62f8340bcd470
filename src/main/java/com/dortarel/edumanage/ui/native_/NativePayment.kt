/*
 * Holds one payment's display strings, with the paid state as a separate flag.
 */
package com.dortarel.edumanage.ui.native_

data class NativePayment(
    val title: String,
    val amount: String,
    val date: String,
    val status: String,
    val paid: Boolean,
)
