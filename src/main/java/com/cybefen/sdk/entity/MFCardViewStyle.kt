package com.cybefen.sdk.entity

import android.content.res.Resources
import android.graphics.Color
import com.cybefen.sdk.enums.MFFontFamily
import com.cybefen.sdk.enums.MFFontWeight

// Sizes are in pixels; the defaults are density-independent sizes turned into this screen's pixels.
private fun dp(value: Float): Float = value * Resources.getSystem().displayMetrics.density

class MFCardViewStyle {
    var input = MFInputStyle()
    var label = MFLabelStyle()
    var error = MFErrorStyle()
    var hideCardIcons: Boolean = false
}

class MFInputStyle {
    var color: Int = Color.BLACK
    var borderColor: Int = Color.LTGRAY
    var borderWidth: Float = dp(1f)
    var borderRadius: Float = dp(8f)
    var fontSize: Float = dp(14f)
    var fontFamily: MFFontFamily = MFFontFamily.Arial
    var inputHeight: Float = dp(40f)
    var inputMargin: Float = dp(4f)
    var placeHolder = MFCardFields("Name on card", "Card number", "MM/YY", "CVV")
}

class MFLabelStyle {
    var display: Boolean = false
    var color: Int = Color.DKGRAY
    var fontWeight: MFFontWeight = MFFontWeight.Normal
    var fontFamily: MFFontFamily = MFFontFamily.Arial
    var text = MFCardFields("Card holder name", "Card number", "Expiry date", "Security code")
}

class MFErrorStyle {
    var borderColor: Int = Color.RED
}

/** One text for each field of the card form: a placeholder or a label. */
class MFCardFields(
    var holderName: String,
    var cardNumber: String,
    var expiryDate: String,
    var securityCode: String
)
