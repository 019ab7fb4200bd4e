/*
 * Drives the card view under Robolectric against an in-process gateway on loopback and an IsoDep
 * shadow, covering styling, loading, touches, validation, payment and NFC reading. The tests stand
 * in for the page by calling bridge methods directly and read what reached the WebView from its
 * shadow. Main-looper posts run only when the looper is idled and gateway calls run on real
 * threads, so results are polled with await.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.app.*
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.*
import android.nfc.tech.*
import android.os.Bundle
import android.os.Looper
import android.view.*
import android.webkit.WebView
import com.cybefen.sdk.MFSettings
import com.cybefen.sdk.R
import com.cybefen.sdk.entity.*
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse
import com.cybefen.sdk.enums.ErrorsEnum
import com.cybefen.sdk.views.MFResult
import gateway.PaymentGateway
import org.json.JSONObject
import app.buffer.EmptyBuffers
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.nio.*
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MFPaymentCardViewTest.Card::class])
class MFPaymentCardViewTest {

    /** The NFC card; with no record it has no payment application. */
    @Implements(IsoDep::class)
    class Card : ShadowIsoDep() {
        /**
         * A SELECT (second byte 0xA4) gets 6F 00 and any other command the record, each ending in
         * 90 00 as the reader's succeeded check wants; with no record no reply ends so, and the
         * SELECT fails.
         */
        @Implementation
        override fun transceive(data: ByteArray) = if (record == null) byteArrayOf(0x6A, 0x82.toByte())
            else (if (data[1] == 0xA4.toByte()) byteArrayOf(0x6F, 0) else record!!) + byteArrayOf(0x90.toByte(), 0)

        companion object {
            // Static, so it outlives a test instance; each NFC test sets it first.
            var record: ByteArray? = null
        }
    }

    /**
     * JUnit builds these anew for each test, so every test gets its own activity, view and gateway
     * on a free loopback port.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val gateway = PaymentGateway("merchant-key", "KWT").start()
    private val view = MFPaymentCardView(activity)
    private val webView: WebView = view.findViewById(R.id.webView)!!
    private val looper = shadowOf(Looper.getMainLooper())
    private var paid: Pair<String, MFResult<MFGetPaymentStatusResponse>>? = null

    @After
    fun stop() = gateway.stop()

    /**
     * The view is expected to pass the page to loadData base64-encoded, hence the decoding.
     */
    private fun page(view: MFPaymentCardView = this.view, onCardBinChanged: ((String) -> Unit)? = null): String {
        view.load(MFInitiateSessionResponse("SESSION-42", "KWT"), onCardBinChanged)
        return String(Base64.getMimeDecoder().decode(shadowOf(view.findViewById<WebView>(R.id.webView)!!).lastLoadData.data))
    }

    private fun bridge() = shadowOf(webView).getJavascriptInterface("Android") as JavascriptInterface

    /**
     * Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so posted
     * callbacks run.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(1000) {
            looper.idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun xmlAttributesStyleThePage() {
        // color() writes opaque white as #FFFFFFFF, and 3px is expected as 3.0px, which holds at a
        // density of 1; the label shows its default text because showLabels is true.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.inputColor, "#FFFFFFFF")
            .addAttribute(R.attr.borderWidth, "3px").addAttribute(R.attr.cardNumberHint, "Your number")
            .addAttribute(R.attr.showLabels, "true").addAttribute(R.attr.labelFontWeight, "Bold").build()
        val styled = MFPaymentCardView(activity, attrs)
        assertEquals(MFCardViewStyle().input.borderColor, styled.cardStyle.input.borderColor) // left out
        val page = page(styled)
        for (part in listOf("color: #FFFFFFFF;", "border: 3.0px solid", "placeholder=\"Your number\"",
            "<label for=\"cvv\">Security code</label>", "font-weight: Bold;")) assertTrue(part, part in page)

        val badFont = Robolectric.buildAttributeSet().addAttribute(R.attr.labelFontFamily, "Comic").build()
        assertThrows(IllegalArgumentException::class.java) { MFPaymentCardView(activity, badFont) }
    }

    @Test
    fun nfcHintSettingReachesThePage() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.showNFCReadCardIcon, "true").build()
        // The shared view was built without the attribute, so its page gains the hint only once
        // the setter runs and the page loads again.
        assertTrue(MFPaymentCardView(activity, attrs).getShowNFCReadCardIcon())
        assertFalse("id=\"nfc\"" in page())
        view.setShowNFCReadCardIcon(true)
        assertTrue("id=\"nfc\"" in page())
    }

    @Test
    fun loadShowsTheSessionsPageAndReportsTheBin() {
        var bin: String? = null
        assertTrue("data-session=\"SESSION-42\" data-country=\"KWT\"" in page { bin = it })
        assertEquals(View.GONE, webView.visibility)
        assertEquals(1, view.childCount)
        shadowOf(webView).webViewClient.onPageFinished(webView, "")
        assertEquals(View.VISIBLE, webView.visibility)
        // cardBinChanged posts to the main looper, so bin is set only once await idles it.
        bridge().cardBinChanged("411111")
        assertEquals("411111", await { bin })
    }

    @Test
    fun doubleTapsAreSwallowedOtherTapsPass() {
        fun touch(action: Int, at: Long) = view.onTouch(webView, MotionEvent.obtain(0, at, action, 9f, 9f, 0))
        touch(MotionEvent.ACTION_DOWN, 0) // before load
        page()
        // false means the event is not consumed, so a single tap passes through.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0))
        assertFalse(touch(MotionEvent.ACTION_UP, 50))
        // The second down still reaches onDown; the rest of the double tap is swallowed.
        touch(MotionEvent.ACTION_DOWN, 150)
        // The second down comes 150 ms after the first, within the platform's 300 ms double-tap
        // timeout.
        assertTrue(touch(MotionEvent.ACTION_UP, 200))
    }

    /** The view on screen with a session of the gateway. */
    private fun session(): String {
        activity.setContentView(view)
        MFSettings.baseUrl = gateway.baseUrl
        MFSettings.apiKey = "merchant-key"
        // The session is made on the stub directly rather than through its InitiateSession call.
        return gateway.initiateSession().also { view.load(MFInitiateSessionResponse(it, "KWT")) }
    }

    /**
     * What the page's send() would post, without the holder's name.
     */
    private fun card(sessionId: String, number: String) = JSONObject().put("sessionId", sessionId)
        .put("number", number).put("expiry", "12/40").put("securityCode", "123").toString()

    private fun pay(paymentMethodId: Int? = null, onInvoiceCreated: ((String) -> Unit)? = null) =
        view.pay(activity, MFExecutePaymentRequest(25.5, paymentMethodId), "en", onInvoiceCreated) { id, result -> paid = id to result }

    @Test
    fun validateChecksTheCardAtTheGateway() {
        val sessionId = session()
        var validated: MFResult<String>? = null
        view.validate { validated = it }
        // An empty number is refused with 400 before the stub's other card checks.
        bridge().validateCard(card(sessionId, ""))
        assertEquals(MFResult.Fail(MFError(400, "Card number is required")), await { validated })
        assertEquals("javascript:validate()", shadowOf(webView).lastLoadedUrl)
        validated = null
        bridge().validateCard(card(sessionId, "4111111111111111"))
        assertEquals(MFResult.Success(sessionId), await { validated })
    }

    @Test
    fun payAfterValidateReusesTheSession() {
        val sessionId = session()
        var invoiceCreated: String? = null
        bridge().validateCard(card(sessionId, "4111111111111111"))
        // The kept session is written on a worker thread, so the test waits for it.
        await { bridge().submitCardViewResponse }
        pay { invoiceCreated = it }
        val (invoiceId, result) = await { paid }
        assertEquals(invoiceCreated, invoiceId)
        assertEquals(MFResult.Success(MFGetPaymentStatusResponse(invoiceId, "Paid", 25.5)), result)
        assertNull(shadowOf(webView).lastLoadedUrl) // the card form is not submitted again
    }

    @Test
    fun payWithAPaymentMethodFailsAtOnce() {
        // Checked without await: the failure is expected before pay returns, with an empty invoice
        // id.
        pay(2)
        val error = ErrorsEnum.EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR
        assertEquals("" to MFResult.Fail(MFError(error.statusCode, error.errorMessage)), paid)
    }

    @Test
    fun payAfterLoadSubmitsTheCardForm() {
        val sessionId = session()
        pay()
        // With no accepted card, pay is expected to ask the page to submit; the next line answers
        // as the page would.
        assertEquals("javascript:submit()", await { shadowOf(webView).lastLoadedUrl })
        bridge().submitCard(card(sessionId, "4111111111111111"))
        assertEquals("Paid", (await { paid }.second as MFResult.Success).response.invoiceStatus)
    }

    /**
     * IsoDep is the tag's only technology, so IsoDep.get finds it and the Card shadow answers.
     */
    private val intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
        Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
    private val progress: View = view.findViewById(R.id.icNFCScanningProgress)!!
    private val flag: View = view.findViewById(R.id.icNFCFlag)!!

    private fun enableNfc() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true)
        view.enableCardNFC(activity)
        // The dispatch PendingIntent must be mutable so the system can add the tag to it.
        assertEquals(PendingIntent.FLAG_MUTABLE, shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(activity)).intent).flags)
    }

    @Test
    fun aCardIsReadIntoThePage() {
        // Track 2 equivalent data (tag 57) in a record template (tag 70).
        Card.record = "701257104111111111111111D27122010000000F".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        view.setShowNFCReadCardIcon(true)
        enableNfc()
        page()
        shadowOf(webView).webViewClient.onPageFinished(webView, "")
        // With NFC on and the icon setting true, the hint shows once the page loads and is gone
        // within two seconds.
        assertEquals(View.VISIBLE, flag.visibility)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, flag.visibility)

        view.readCard(intent)
        // The first posted task is expected to be the reader's startNfcReadCard.
        looper.runOneTask()
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals("javascript:fill('4111111111111111', '12', '27')", await { shadowOf(webView).lastLoadedUrl })
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun aCardWithNoPaymentApplicationIsNotRead() {
        Card.record = null
        enableNfc()
        view.readCard(intent)
        // The failed SELECT makes the reader call unknownEmvCard, which is expected to show this
        // toast.
        assertEquals("Can't detect your card", await { ShadowToast.getTextOfLatestToast() })
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun withNoAdapterTheHintHidesAndNothingIsRead() {
        // No NFC feature is set, so the hint is expected to hide and readCard to show no progress.
        flag.visibility = View.VISIBLE
        view.enableCardNFC(activity)
        assertEquals(View.GONE, flag.visibility)
        view.readCard(intent)
        looper.idle()
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun eachEmptyBufferIsNewAndHoldsNothing() {
        // With capacity 0 there is nothing to read, so a relative get throws
        // BufferUnderflowException.
        val buffer = EmptyBuffers.allocateEmpty()
        assertEquals(0, buffer.capacity())
        assertThrows(BufferUnderflowException::class.java) { buffer.get() }
    }
}
