/*
 * Invoice id with the status and value GetPaymentStatus reports for it.
 */
package com.cybefen.sdk.entity.paymentstatus

data class MFGetPaymentStatusResponse(
    val invoiceId: String,
    val invoiceStatus: String,
    val invoiceValue: Double
)
