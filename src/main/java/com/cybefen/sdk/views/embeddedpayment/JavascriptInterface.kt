package com.cybefen.sdk.views.embeddedpayment

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.cybefen.sdk.MFSettings
import com.cybefen.sdk.entity.MFError
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse
import com.cybefen.sdk.views.MFResult
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * The object the card page calls as `Android`. Its gateway calls (MFSettings) run off the main
 * thread; it keeps the session of the accepted card and carries a payment through.
 */
class JavascriptInterface(context: Context) {

    var activity: Activity? = null
    var request: MFExecutePaymentRequest? = null
    var apiLang: String = ""
    var onInvoiceCreated: ((invoiceId: String) -> Unit)? = null
    var callBack: ((invoiceId: String, MFResult<MFGetPaymentStatusResponse>) -> Unit)? = null
    var onCardBinChanged: ((String) -> Unit)? = null
    var onSessionValidated: ((MFResult<String>) -> Unit)? = null

    @Volatile
    var submitCardViewResponse: MFInitiateSessionResponse? = null

    private val mainHandler = Handler(context.mainLooper)

    private class GatewayException(val error: MFError) : Exception(error.errorMessage)

    private fun errorOf(e: Exception) = (e as? GatewayException)?.error ?: MFError(-1, e.toString())

    // Posts to one call of the gateway and gives its answer; a refusal throws the gateway's message.
    private fun post(call: String, body: String, lang: String = apiLang): JSONObject {
        val connection = URL(MFSettings.baseUrl.trimEnd('/') + "/" + call).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer " + MFSettings.apiKey)
        connection.setRequestProperty("Accept-Language", lang)
        connection.outputStream.use { it.write(body.toByteArray()) }
        val accepted = connection.responseCode < 300
        val stream = if (accepted) connection.inputStream else connection.errorStream
        val answer = JSONObject(stream.reader().use { it.readText() })
        if (!accepted) throw GatewayException(MFError(connection.responseCode, answer.getString("message")))
        return answer
    }

    // The card is the page's JSON: sessionId, cardHolderName, number, expiry and securityCode.
    private fun sendCard(card: String) = post("SubmitCard", card).let {
        MFInitiateSessionResponse(it.getString("sessionId"), it.getString("countryCode"))
    }.also { submitCardViewResponse = it }

    @android.webkit.JavascriptInterface
    fun cardBinChanged(bin: String) {
        mainHandler.post { onCardBinChanged?.invoke(bin) }
    }

    @android.webkit.JavascriptInterface
    fun validateCard(card: String) {
        val onValidated = onSessionValidated
        thread {
            val result = try {
                MFResult.Success(sendCard(card).sessionId)
            } catch (e: Exception) {
                MFResult.Fail(errorOf(e))
            }
            mainHandler.post { onValidated?.invoke(result) }
        }
    }

    @android.webkit.JavascriptInterface
    fun submitCard(card: String) {
        val activity = activity
        val callBack = callBack
        thread {
            try {
                callExecutePayment(sendCard(card).sessionId)
            } catch (e: Exception) {
                activity?.runOnUiThread { callBack?.invoke("", MFResult.Fail(errorOf(e))) }
            }
        }
    }

    fun callExecutePayment(sessionId: String) {
        val activity = activity ?: return
        val request = request ?: return
        val lang = apiLang
        val onInvoiceCreated = onInvoiceCreated
        val callBack = callBack
        request.sessionId = sessionId
        thread {
            var invoiceId = ""
            val result = try {
                val payment = JSONObject().put("sessionId", sessionId).put("invoiceValue", request.invoiceValue)
                invoiceId = post("ExecutePayment", payment.toString(), lang).getString("invoiceId")
                val createdId = invoiceId
                activity.runOnUiThread { onInvoiceCreated?.invoke(createdId) }
                val status = post("GetPaymentStatus", JSONObject().put("invoiceId", invoiceId).toString(), lang)
                MFResult.Success(
                    MFGetPaymentStatusResponse(invoiceId, status.getString("invoiceStatus"), status.getDouble("invoiceValue"))
                )
            } catch (e: Exception) {
                MFResult.Fail(errorOf(e))
            }
            val paidId = invoiceId
            activity.runOnUiThread { callBack?.invoke(paidId, result) }
        }
    }

    fun deleteSessionData() {
        submitCardViewResponse = null
    }
}
