package com.cybefen.sdk.entity

import android.content.res.Resources
import android.graphics.Color
import com.cybefen.sdk.enums.MFFontFamily
import com.cybefen.sdk.enums.MFFontWeight

// Sizes are in pixels: the defaults are dp turned into this screen's pixels.
private fun dp(value: Float) = value * Resources.getSystem().displayMetrics.density

class MFCardViewStyle {
    var input = MFInputStyle()
    var label = MFLabelStyle()
    var error = MFErrorStyle()
    var hideCardIcons = false
}

class MFInputStyle {
    var color = Color.BLACK
    var borderColor = Color.LTGRAY
    var borderWidth = dp(1f)
    var borderRadius = dp(8f)
    var fontSize = dp(14f)
    var fontFamily = MFFontFamily.Arial
    var inputHeight = dp(40f)
    var inputMargin = dp(4f)
    var placeHolder = MFCardFields("Name on card", "Card number", "MM/YY", "CVV")
}

class MFLabelStyle {
    var display = false
    var color = Color.DKGRAY
    var fontWeight = MFFontWeight.Normal
    var fontFamily = MFFontFamily.Arial
    var text = MFCardFields("Card holder name", "Card number", "Expiry date", "Security code")
}

class MFErrorStyle {
    var borderColor = Color.RED
}

/** A text for each field of the card form: placeholders or labels. */
class MFCardFields(var holderName: String, var cardNumber: String, var expiryDate: String, var securityCode: String)
