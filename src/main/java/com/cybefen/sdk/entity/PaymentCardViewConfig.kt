/*
 * Carries what the card page needs: session, country, style, NFC-hint switch.
 */
package com.cybefen.sdk.entity

data class PaymentCardViewConfig(
    val sessionId: String,
    val countryCode: String,
    val cardStyle: MFCardViewStyle,
    val showNFCReadCardIcon: Boolean
)
