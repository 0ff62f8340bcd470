/*
 * Carries a payment outcome: success flag, message, replay flag and an optional receipt.
 */
package com.dortarel.edumanage.data.network

data class FinPaymentResult(
    val success: Boolean,
    val message: String,
    val replayed: Boolean,
    val receipt: FinReceipt?,
)
