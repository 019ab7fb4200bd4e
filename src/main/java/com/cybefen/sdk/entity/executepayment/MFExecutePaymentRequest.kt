/*
 * Amount to pay; callExecutePayment fills sessionId and never sends paymentMethodId.
 */
package com.cybefen.sdk.entity.executepayment

data class MFExecutePaymentRequest(
    var invoiceValue: Double,
    var paymentMethodId: Int? = null,
    var sessionId: String? = null
)
