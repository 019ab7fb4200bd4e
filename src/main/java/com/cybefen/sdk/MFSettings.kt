package com.cybefen.sdk

/**
 * Where the payment gateway is and the merchant's API key. The app sets both before validate or pay.
 */
object MFSettings {
    var baseUrl: String = ""
    var apiKey: String = ""
}
