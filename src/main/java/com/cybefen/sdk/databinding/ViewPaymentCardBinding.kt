/*
 * Inflates the card layout and finds its four views once, so callers use them as properties; a
 * missing id fails at once with a NullPointerException. inflate never lets the inflater attach,
 * and adds the root itself only when attachToParent is true, which then needs a non-null parent.
 */
package com.cybefen.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.cybefen.sdk.R

/** The binding of res/layout/view_payment_card.xml, as view binding would generate it. */
class ViewPaymentCardBinding private constructor(val root: FrameLayout) {
    val icNFCFlag: ImageView = root.findViewById(R.id.icNFCFlag)!!
    val icNFCScanningProgress: ProgressBar = root.findViewById(R.id.icNFCScanningProgress)!!
    val viewNFCTransparentBack: View = root.findViewById(R.id.viewNFCTransparentBack)!!
    val webView: WebView = root.findViewById(R.id.webView)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = ViewPaymentCardBinding(
            inflater.inflate(R.layout.view_payment_card, parent, false) as FrameLayout
        ).also { if (attachToParent) parent!!.addView(it.root) }
    }
}
