package com.cybefen.sdk

/** The gateway's base URL (ending in /) and the merchant's API key, set before validate or pay. */
object MFSettings {
    var baseUrl: String = ""
    var apiKey: String = ""
}
