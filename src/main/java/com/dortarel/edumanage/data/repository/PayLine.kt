package com.dortarel.edumanage.data.repository

/**
 * Une ligne de paiement : un frais et le montant payé pour ce frais.
 */
data class PayLine(val fee: OfflineFee, val amount: Double)
