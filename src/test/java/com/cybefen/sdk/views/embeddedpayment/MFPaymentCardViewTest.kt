package com.cybefen.sdk.views.embeddedpayment

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import com.cybefen.sdk.R
import com.cybefen.sdk.entity.MFCardViewStyle
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse
import com.cybefen.sdk.enums.MFFontWeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MFPaymentCardViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val session = MFInitiateSessionResponse("SESSION-42", "KWT")

    @Test
    fun xmlAttributesStyleThePage() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.inputColor, "#FF112233")
            .addAttribute(R.attr.borderWidth, "3px")
            .addAttribute(R.attr.cardNumberHint, "Your number")
            .addAttribute(R.attr.showLabels, "true")
            .addAttribute(R.attr.hideCardIcons, "true")
            .addAttribute(R.attr.labelFontWeight, "Bold")
            .build()
        val view = MFPaymentCardView(activity, attrs)
        assertEquals(MFFontWeight.Bold, view.cardStyle.label.fontWeight)
        assertEquals(MFCardViewStyle().input.borderColor, view.cardStyle.input.borderColor) // left out

        view.load(session)
        val page = pageOf(view)
        for (part in listOf("color: #112233FF;", "border: 3.0px solid", "placeholder=\"Your number\"",
            "<label for=\"cvv\">Security code</label>", "font-weight: Bold;")) assertTrue(part, part in page)
        assertFalse("id=\"icons\"" in page)
    }

    @Test
    fun aFontNameThatIsNoConstantThrows() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.labelFontFamily, "Comic").build()
        assertThrows(IllegalArgumentException::class.java) { MFPaymentCardView(activity, attrs) }
    }

    @Test
    fun nfcHintSettingReachesThePage() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.showNFCReadCardIcon, "true").build()
        assertTrue(MFPaymentCardView(activity, attrs).getShowNFCReadCardIcon())

        val view = MFPaymentCardView(activity)
        view.load(session)
        assertFalse("id=\"nfc\"" in pageOf(view))
        view.setShowNFCReadCardIcon(true)
        view.load(session)
        assertTrue("id=\"nfc\"" in pageOf(view))
    }

    @Test
    fun loadShowsTheSessionsPageAndReportsTheBin() {
        var bin: String? = null
        val view = MFPaymentCardView(activity)
        view.load(session) { bin = it }
        assertTrue("data-session=\"SESSION-42\" data-country=\"KWT\"" in pageOf(view))

        val webView = webViewOf(view)
        assertEquals(View.GONE, webView.visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, "")
        assertEquals(View.VISIBLE, webView.visibility)

        bridgeOf(view).cardBinChanged("411111")
        assertEquals("411111", await { bin })
    }

    @Test
    fun doubleTapsAreSwallowedOtherTapsPass() {
        val view = MFPaymentCardView(activity)
        view.load(session)
        fun touch(action: Int, at: Long) = view.onTouch(webViewOf(view), MotionEvent.obtain(0, at, action, 9f, 9f, 0))

        assertFalse(touch(MotionEvent.ACTION_DOWN, 0))
        assertFalse(touch(MotionEvent.ACTION_UP, 50))
        // The second tap's down still reaches onDown; from there on the double tap is swallowed.
        touch(MotionEvent.ACTION_DOWN, 150)
        assertTrue(touch(MotionEvent.ACTION_UP, 200))
    }
}
