/*
 * Runs onLoaded each time the WebView reports that a page finished loading.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewCallback(private val onLoaded: () -> Unit) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        onLoaded()
    }
}
