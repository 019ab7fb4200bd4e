/*
 * Shows a card entry form inside a WebView and can fill it from a card read over NFC. The
 * constructor copies XML attributes into cardStyle. load() then turns the session data and that
 * style into an HTML page. pay() and validate() call JavaScript functions in that page, and the
 * results come back through the JavascriptInterface registered as "Android". For NFC, the host
 * activity calls enableCardNFC and disableCardNFC and hands tag intents to readCard, whose task
 * reports back through the CardNfcCallback methods. The gesture callbacks exist only to swallow
 * double taps on the WebView.
 */
package com.cybefen.sdk.views.embeddedpayment

import a6.NfcCardUtils
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.TypedArray
import android.nfc.NfcAdapter
import android.nfc.tech.NfcF
import android.util.AttributeSet
import android.util.Base64
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.cybefen.sdk.R
import com.cybefen.sdk.databinding.ViewPaymentCardBinding
import com.cybefen.sdk.entity.MFCardViewStyle
import com.cybefen.sdk.entity.MFError
import com.cybefen.sdk.entity.PaymentCardViewConfig
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse
import com.cybefen.sdk.enums.ErrorsEnum
import com.cybefen.sdk.enums.MFFontFamily
import com.cybefen.sdk.enums.MFFontWeight
import com.cybefen.sdk.views.MFResult
import p5.CardNfcAsyncTask

class MFPaymentCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), GestureDetector.OnGestureListener,
    View.OnTouchListener, GestureDetector.OnDoubleTapListener, CardNfcAsyncTask.CardNfcCallback {

    /**
     * Inflated with attachToRoot true, so the layout's children become direct children of this
     * LinearLayout.
     */
    private lateinit var binding: ViewPaymentCardBinding
    /**
     * Stays null until load() runs, so pay() and validate() set nothing on it before then and only
     * post their JavaScript calls.
     */
    private var webAppInterface: JavascriptInterface? = null
    /**
     * Set by the double-tap callbacks and cleared by every other gesture callback; onTouch returns
     * it to decide whether a WebView touch is consumed.
     */
    private var doubleTap: Boolean = false
    /**
     * Replaced in showPaymentCardWebView; this first instance lets onTouchEvent work before
     * load().
     */
    private var gd = GestureDetector(context, this)
    var cardStyle = MFCardViewStyle()

    //NFC
    private var showNFCReadCardIcon: Boolean = false
    /**
     * Null until enableCardNFC finds an adapter. A non-null value enables the flag animation after
     * page load and is one of the two checks readCard makes.
     */
    private var mNfcAdapter: NfcAdapter? = null
    private var mCardNfcUtils: NfcCardUtils? = null
    /**
     * Replaced on every readCard; cardIsReadyToRead reads the card number and expiry from the
     * latest task.
     */
    private var mCardNfcAsyncTask: CardNfcAsyncTask? = null

    /**
     * Set in obtainAttributes and read by the get* helpers, then recycled in load(). The helpers
     * must not be used after load().
     */
    private lateinit var typedArray: TypedArray

    init {
        binding = ViewPaymentCardBinding.inflate(LayoutInflater.from(context), this, true)
        // Obtain typed array
        obtainAttributes(context, attrs)
    }

    /**
     * Runs even when the icon stays hidden. Each axis scales to 1.5 over 500 ms and repeats twice,
     * so it plays three times after a 300 ms delay: about 300 + 3 × 500 = 1800 ms before both NFC
     * views are set to GONE.
     */
    private fun animateNFCFlag() {
        showNFCIcon()
        val scaleXAnim: ObjectAnimator = ObjectAnimator.ofFloat(binding.icNFCFlag, "scaleX", 1.5f)
        val scaleYAnim: ObjectAnimator = ObjectAnimator.ofFloat(binding.icNFCFlag, "scaleY", 1.5f)
        //animate for 500ms
        scaleXAnim.duration = 500
        scaleYAnim.duration = 500

        //repeat animation 2 times
        scaleXAnim.repeatCount = 2
        scaleYAnim.repeatCount = 2

        //perform animation
        val animatorSet = AnimatorSet()
        animatorSet.play(scaleXAnim).with(scaleYAnim).after(300)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                binding.viewNFCTransparentBack.visibility = View.GONE
                binding.icNFCFlag.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animatorSet.start()
    }

    /**
     * Each get* helper returns early when the attribute is absent, so the defaults already in
     * cardStyle stay in place.
     */
    private inline fun getBoolean(index: Int, action: (Boolean) -> Unit) {
        if (!typedArray.hasValue(index)) return
        typedArray.getBoolean(index, false).apply {
            action(this)
        }
    }

    private inline fun getColor(index: Int, action: (Int) -> Unit) {
        if (!typedArray.hasValue(index)) return
        // The -1 fallback is never used because hasValue is checked first. An explicit opaque
        // white, which is -1 as an Int, is still passed on.
        typedArray.getColor(index, -1).apply {
            action(this)
        }
    }

    private inline fun getPixels(index: Int, action: (Float) -> Unit) {
        if (!typedArray.hasValue(index)) return
        // Converts the dimension to whole pixels. A result of -1 is treated like a missing
        // attribute.
        typedArray.getDimensionPixelSize(index, -1).apply {
            if (this != -1)
                action(this.toFloat())
        }
    }

    private inline fun getString(index: Int, action: (String) -> Unit) {
        if (!typedArray.hasValue(index)) return
        // A null string is skipped even when hasValue reports the attribute as present.
        typedArray.getString(index)?.apply {
            action(this)
        }
    }

    private fun hideNFCIcon() {
        binding.viewNFCTransparentBack.visibility = View.GONE
        binding.icNFCFlag.visibility = View.GONE
    }

    private fun obtainAttributes(
        context: Context,
        attrs: AttributeSet?
    ) {
        // With attrs null, no index has a value, so every helper below skips and cardStyle keeps
        // its defaults.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.MFPaymentCardView)

        getColor(R.styleable.MFPaymentCardView_inputColor) {
            cardStyle.input.color = it
        }

        getColor(R.styleable.MFPaymentCardView_labelColor) {
            cardStyle.label.color = it
        }

        getColor(R.styleable.MFPaymentCardView_errorColor) {
            cardStyle.error.borderColor = it
        }

        //Card Style
        getColor(R.styleable.MFPaymentCardView_borderColor) {
            cardStyle.input.borderColor = it
        }

        getPixels(R.styleable.MFPaymentCardView_borderWidth) {
            cardStyle.input.borderWidth = it
        }

        getPixels(R.styleable.MFPaymentCardView_borderRadius) {
            cardStyle.input.borderRadius = it
        }

        getPixels(R.styleable.MFPaymentCardView_fontSize) {
            cardStyle.input.fontSize = it
        }

        getString(R.styleable.MFPaymentCardView_cardHolderNameHint) {
            cardStyle.input.placeHolder.holderName = it
        }

        getString(R.styleable.MFPaymentCardView_cardNumberHint) {
            cardStyle.input.placeHolder.cardNumber = it
        }

        getString(R.styleable.MFPaymentCardView_expiryDateHint) {
            cardStyle.input.placeHolder.expiryDate = it
        }

        getString(R.styleable.MFPaymentCardView_cvvHint) {
            cardStyle.input.placeHolder.securityCode = it
        }

        getBoolean(R.styleable.MFPaymentCardView_showLabels) {
            cardStyle.label.display = it
        }

        getString(R.styleable.MFPaymentCardView_cardHolderNameLabel) {
            cardStyle.label.text.holderName = it
        }

        getString(R.styleable.MFPaymentCardView_cardNumberLabel) {
            cardStyle.label.text.cardNumber = it
        }

        getString(R.styleable.MFPaymentCardView_expiryDateLabel) {
            cardStyle.label.text.expiryDate = it
        }

        getString(R.styleable.MFPaymentCardView_cvvLabel) {
            cardStyle.label.text.securityCode = it
        }

        getBoolean(R.styleable.MFPaymentCardView_hideCardIcons) {
            cardStyle.hideCardIcons = it
        }

        // valueOf needs an exact, case-sensitive enum constant name. Any other string throws
        // IllegalArgumentException from the constructor.
        getString(R.styleable.MFPaymentCardView_inputFontFamily) {
            cardStyle.input.fontFamily = MFFontFamily.valueOf(it)
        }

        getPixels(R.styleable.MFPaymentCardView_inputHeight) {
            cardStyle.input.inputHeight = it
        }

        getPixels(R.styleable.MFPaymentCardView_inputMargin) {
            cardStyle.input.inputMargin = it
        }

        getString(R.styleable.MFPaymentCardView_labelFontWeight) {
            cardStyle.label.fontWeight = MFFontWeight.valueOf(it)
        }

        getString(R.styleable.MFPaymentCardView_labelFontFamily) {
            cardStyle.label.fontFamily = MFFontFamily.valueOf(it)
        }


        // Read directly instead of through getBoolean, so a missing attribute resets the flag to
        // false.
        showNFCReadCardIcon =
            typedArray.getBoolean(R.styleable.MFPaymentCardView_showNFCReadCardIcon, false)
    }

    private fun showNFCIcon() {
        if (showNFCReadCardIcon) {
            binding.viewNFCTransparentBack.visibility = View.VISIBLE
            binding.icNFCFlag.visibility = View.VISIBLE
        }
    }

    /**
     * JavaScript is enabled because the page's fill, submit and validate functions are called
     * through javascript: URLs. Long presses are consumed and ignored.
     */
    private fun showPaymentCardWebView(
        context: Context, html: String,
        onCardBinChanged: ((String) -> Unit)?
    ) {

        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            clearCache(true)

            setOnLongClickListener { true }
            isLongClickable = false
        }

        //ClickListener
        gd = GestureDetector(context, this)
        // WebView touches pass through onTouch, which can swallow double taps.
        binding.webView.setOnTouchListener(this)

        // A new interface is created on every load, so callbacks stored on the previous one by
        // pay() or validate() are not carried over.
        webAppInterface = JavascriptInterface(context)
        webAppInterface?.onCardBinChanged = onCardBinChanged
        binding.webView.addJavascriptInterface(webAppInterface!!, "Android")
        // Makes the WebView visible and animates the NFC flag only if enableCardNFC already found
        // an adapter, so NFC must be enabled before this callback fires for the animation to run.
        binding.webView.webViewClient = WebViewCallback {
            binding.webView.visibility = VISIBLE
            if (mNfcAdapter != null) {
                animateNFCFlag()
            }
        }
        val webData: ByteArray = html.toByteArray()
        // Passing the page as base64 stops characters such as '#' or '%' in the HTML from being
        // read as URL syntax by loadData.
        val encodedHtml: String = Base64.encodeToString(webData, Base64.NO_PADDING)
        binding.webView.loadData(encodedHtml, "text/html", "base64")
    }

    /**
     * Keeps only ASCII digits and passes null through, e.g. "4111 1111-11" becomes "4111111111".
     */
    private fun digitsOnly(value: String?): String? {
        return value?.filter { it in '0'..'9' }
    }

    /**
     * The expiry must split on "/" into exactly two parts. For example, "12/27" gives fill('…',
     * '12', '27'), while "1227" or a null expiry gives empty month and year. Every argument placed
     * inside the quotes contains only digits or is empty.
     */
    override fun cardIsReadyToRead() {
        val cardNumber = digitsOnly(mCardNfcAsyncTask?.cardNumber())
        val expiry = mCardNfcAsyncTask?.expiryDate()
        val expiryParts = expiry?.split("/")
        val validExpiry = expiryParts?.size == 2
        var expiryMonth = ""
        var expiryYear = ""
        if (validExpiry) {
            expiryMonth = digitsOnly(expiryParts!![0]) ?: ""
            expiryYear = digitsOnly(expiryParts[1]) ?: ""
        }
        val javaScript = "javascript:fill('${cardNumber ?: ""}', '$expiryMonth', '$expiryYear')"
        binding.webView.loadUrl(javaScript)
    }

    /**
     * This and the other callbacks with toasts only inform the user. No read state is changed.
     */
    override fun cardWithLockedNfc() {
        Toast.makeText(context, "Can't detect your card", Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Does nothing if enableCardNFC found no adapter.
     */
    fun disableCardNFC(activity: Activity) {
        mNfcAdapter?.disableForegroundDispatch(activity)
    }

    override fun doNotMoveCardSoFast() {
        Toast.makeText(context, "Don't move the card so fast", Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * With no adapter, the NFC icon is hidden and the NFC fields stay null. Otherwise tags
     * discovered while the activity is in front are sent to it as a new intent.
     */
    fun enableCardNFC(activity: Activity) {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        if (mNfcAdapter == null) {
            hideNFCIcon()
        } else {
            val nfcIntentFilter = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))
            // FLAG_MUTABLE lets the system add the tag extras to this intent.
            // FLAG_ACTIVITY_SINGLE_TOP hands it to the existing activity instance when that
            // instance is on top, instead of starting a new one.
            val pendingIntent = PendingIntent.getActivity(
                activity, 0, Intent(
                    activity, activity.javaClass
                ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE
            )
            // The tech list passed here names only NfcF.
            mNfcAdapter!!.enableForegroundDispatch(
                activity,
                pendingIntent,
                nfcIntentFilter,
                arrayOf(arrayOf(NfcF::class.java.name))
            )
            mCardNfcUtils = NfcCardUtils(activity)
        }
    }

    /**
     * Hides the progress indicator shown by startNfcReadCard.
     */
    override fun finishNfcReadCard() {
        binding.icNFCScanningProgress.visibility = GONE
    }

    /**
     * The value is baked into the page config in load(), so changing it later does not change the
     * page, though it still controls showNFCIcon.
     */
    fun getShowNFCReadCardIcon(): Boolean {
        return showNFCReadCardIcon
    }

    //Payment with MFInitiateSessionResponse
    fun load(
        mMFInitiateSessionResponse: MFInitiateSessionResponse,
        onCardBinChanged: ((String) -> Unit)? = null
    ) {
        // A second load() recycles the array again, which throws; the empty catch lets repeated
        // loads continue.
        try {
            typedArray.recycle()
        } catch (ex: Exception) {
        }
        // Session id, country code, style and the NFC flag are all HtmlPage gets to build the
        // page.
        val config = PaymentCardViewConfig(
            mMFInitiateSessionResponse.sessionId, mMFInitiateSessionResponse.countryCode, cardStyle, showNFCReadCardIcon
        )
        val html = HtmlPage(context).generateHTML(config)
        showPaymentCardWebView(context, html, onCardBinChanged)
    }

    /**
     * onDoubleTapEvent also fires for the down, move and up events of the second tap, so all of
     * them are consumed.
     */
    override fun onDoubleTap(e: MotionEvent): Boolean {
        doubleTap = true
        return false
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        doubleTap = true
        return false
    }

    /**
     * Each gesture starts with onDown, so a new touch sequence starts out not consumed.
     */
    override fun onDown(e: MotionEvent): Boolean {
        doubleTap = false
        return false
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        doubleTap = false
        return false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
    }

    override fun onLongPress(e: MotionEvent) {
        doubleTap = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }


    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        doubleTap = false
        return false
    }

    override fun onShowPress(e: MotionEvent) {
        doubleTap = false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        doubleTap = false
        return false
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        doubleTap = false
        return false
    }

    /**
     * Returning true consumes the event. This holds only while doubleTap is set, which keeps
     * double taps from reaching the WebView; every other gesture clears the flag and passes
     * through.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // Runs the event through the gesture detector before reading doubleTap, so the flag
        // reflects this event.
        onTouchEvent(event)
        return doubleTap
    }

    /**
     * The view's own touches go to the same detector, and its result is returned.
     */
    override fun onTouchEvent(me: MotionEvent): Boolean {
        return gd.onTouchEvent(me)
    }


    fun pay(
        activity: Activity,
        request: MFExecutePaymentRequest,
        apiLang: String,
        onInvoiceCreated: ((invoiceId: String) -> Unit)? = null,
        callBack: ((invoiceId: String, MFResult<MFGetPaymentStatusResponse>) -> Unit)
    ) {
        // Embedded payment requires paymentMethodId to be null. Otherwise the callback fails at
        // once with an empty invoice id, and the page is not touched.
        if (request.paymentMethodId != null) {
            val ee = ErrorsEnum.EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR
            val error = MFError(ee.statusCode, ee.errorMessage)
            callBack("", MFResult.Fail(error))
            return
        }

        // Stored on the interface so that its JavaScript callbacks can run the payment and report
        // through these functions.
        webAppInterface?.activity = activity
        webAppInterface?.request = request
        webAppInterface?.onInvoiceCreated = onInvoiceCreated
        webAppInterface?.apiLang = apiLang
        webAppInterface?.callBack = callBack

        // If an earlier submit response is already stored, the payment runs directly with its
        // session id. Otherwise stored session data is cleared and the page is asked to submit
        // again.
        if (webAppInterface?.submitCardViewResponse != null) {
            webAppInterface?.callExecutePayment(
                webAppInterface?.submitCardViewResponse?.sessionId!!
            )
        } else {
            webAppInterface?.deleteSessionData()
            // post queues the loadUrl call on the view's UI thread.
            binding.webView.post {
                binding.webView.loadUrl("javascript:submit()")
            }
        }
    }

    // Read card
    fun readCard(intent: Intent) {
        // Only an adapter that is present and switched on starts a read. The task reports through
        // this view's callback methods.
        if (mNfcAdapter != null && mNfcAdapter!!.isEnabled) {
            mCardNfcAsyncTask = CardNfcAsyncTask.CardNfcAsyncTaskBuilder(
                this, intent, true
            ).build()
        }
    }

    fun setShowNFCReadCardIcon(showNFCReadCardIcon: Boolean) {
        this.showNFCReadCardIcon = showNFCReadCardIcon
    }

    override fun startNfcReadCard() {
        binding.icNFCScanningProgress.visibility = VISIBLE
    }

    override fun unknownEmvCard() {
        Toast.makeText(context, "Can't detect your card", Toast.LENGTH_SHORT).show()
    }

    /**
     * Stored session data is cleared first so the result comes from this validate() call; the
     * callback is then stored for the interface to invoke.
     */
    fun validate(onSessionValidated: ((MFResult<String>) -> Unit)?) {
        webAppInterface?.deleteSessionData()
        webAppInterface?.onSessionValidated = onSessionValidated
        binding.webView.post {
            binding.webView.loadUrl("javascript:validate()")
        }
    }

}
