package com.cybefen.sdk.views.embeddedpayment

import android.os.Looper
import android.webkit.WebView
import com.cybefen.sdk.R
import org.robolectric.Shadows.shadowOf
import java.util.Base64

fun webViewOf(view: MFPaymentCardView): WebView = view.findViewById(R.id.webView)!!

/** The HTML that load gave the WebView. */
fun pageOf(view: MFPaymentCardView): String =
    String(Base64.getMimeDecoder().decode(shadowOf(webViewOf(view)).lastLoadData.data))

fun bridgeOf(view: MFPaymentCardView) =
    shadowOf(webViewOf(view)).getJavascriptInterface("Android") as JavascriptInterface

/** Runs the main looper until value gives something, as background work reports back to it. */
fun <T> await(value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
