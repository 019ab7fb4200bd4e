/*
 * Holds the code and text of a payment error raised locally.
 */
package com.cybefen.sdk.enums

enum class ErrorsEnum(val statusCode: Int, val errorMessage: String) {
    EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR(
        -1, "Embedded payment can't be used with a paymentMethodId"
    )
}
