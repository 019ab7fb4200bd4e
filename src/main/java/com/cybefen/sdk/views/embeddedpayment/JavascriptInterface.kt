/*
 * Bridges the card page to the gateway: each bridge call sends the card to SubmitCard on a new
 * thread and keeps the returned session, and submitCard goes on to callExecutePayment, which
 * creates the invoice and reads its status. Results reach the host's callbacks on the main thread,
 * with exceptions from gateway calls turned into MFResult.Fail.
 */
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

/** The page's `Android` bridge; the gateway (MFSettings) is called off the main thread. */
class JavascriptInterface(context: Context) {

    /**
     * activity and request must be set before callExecutePayment, which otherwise returns without
     * calling callBack.
     */
    var activity: Activity? = null
    var request: MFExecutePaymentRequest? = null
    var apiLang = ""
    var onInvoiceCreated: ((invoiceId: String) -> Unit)? = null
    var callBack: ((invoiceId: String, MFResult<MFGetPaymentStatusResponse>) -> Unit)? = null
    var onCardBinChanged: ((String) -> Unit)? = null
    var onSessionValidated: ((MFResult<String>) -> Unit)? = null

    /**
     * Written on a worker thread and read from others; null until a card is accepted, and again
     * after deleteSessionData.
     */
    @Volatile
    var submitCardViewResponse: MFInitiateSessionResponse? = null

    private val mainHandler = Handler(context.mainLooper)

    private class Refusal(val error: MFError) : Exception()

    /**
     * A gateway refusal keeps its status and message; any other exception becomes -1 with its
     * text.
     */
    private fun errorOf(e: Exception) = (e as? Refusal)?.error ?: MFError(-1, e.toString())

    // Posts JSON to one call of the gateway; a refusal throws the gateway's message.
    private fun post(call: String, body: String): JSONObject {
        // Joined as plain strings, so baseUrl must end in / for "SubmitCard" to become a path of
        // its own.
        val connection = URL(MFSettings.baseUrl + call).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer " + MFSettings.apiKey)
        connection.setRequestProperty("Accept-Language", apiLang)
        connection.outputStream.use { it.write(body.toByteArray()) }
        val status = connection.responseCode
        // A refusal body without a message field throws JSONException instead, which errorOf turns
        // into -1.
        val answer = JSONObject((if (status < 300) connection.inputStream else connection.errorStream).reader().readText())
        if (status >= 300) throw Refusal(MFError(status, answer.getString("message")))
        return answer
    }

    // Sends the page's card (JSON), keeps the gateway's answer and gives its session id.
    private fun sendCard(card: String, then: (MFResult<String>) -> Unit) = thread {
        then(try {
            val answer = post("SubmitCard", card)
            val response = MFInitiateSessionResponse(answer.getString("sessionId"), answer.getString("countryCode"))
            submitCardViewResponse = response
            MFResult.Success(response.sessionId)
        } catch (e: Exception) {
            MFResult.Fail(errorOf(e))
        })
    }

    /**
     * The WebView calls bridge methods on a thread of its own, hence the post.
     */
    @android.webkit.JavascriptInterface
    fun cardBinChanged(bin: String) {
        mainHandler.post { onCardBinChanged?.invoke(bin) }
    }

    @android.webkit.JavascriptInterface
    fun validateCard(card: String) {
        sendCard(card) { mainHandler.post { onSessionValidated?.invoke(it) } }
    }

    @android.webkit.JavascriptInterface
    fun submitCard(card: String) {
        // Success stays on this worker thread; callExecutePayment starts another one.
        sendCard(card) {
            if (it is MFResult.Fail) activity?.runOnUiThread { callBack?.invoke("", it) }
            else callExecutePayment((it as MFResult.Success).response)
        }
    }

    fun callExecutePayment(sessionId: String) {
        val activity = activity ?: return
        val request = request ?: return
        request.sessionId = sessionId
        thread {
            var invoiceId = ""
            val result = try {
                val payment = JSONObject().put("sessionId", sessionId).put("invoiceValue", request.invoiceValue)
                // invoiceId is kept before the status call, so a failing GetPaymentStatus still
                // reports it, while a failing ExecutePayment leaves it empty; onInvoiceCreated is
                // posted first and so runs before callBack.
                invoiceId = post("ExecutePayment", payment.toString()).getString("invoiceId")
                activity.runOnUiThread { onInvoiceCreated?.invoke(invoiceId) }
                val status = post("GetPaymentStatus", JSONObject().put("invoiceId", invoiceId).toString())
                MFResult.Success(MFGetPaymentStatusResponse(invoiceId, status.getString("invoiceStatus"), status.getDouble("invoiceValue")))
            } catch (e: Exception) {
                MFResult.Fail(errorOf(e))
            }
            activity.runOnUiThread { callBack?.invoke(invoiceId, result) }
        }
    }

    fun deleteSessionData() {
        submitCardViewResponse = null
    }
}
