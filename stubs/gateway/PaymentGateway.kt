/*
 * Stand-in for the payment gateway's HTTP API: an in-memory server on loopback. Calls are JSON
 * POSTs with "Authorization: Bearer <API key>"; a refusal answers {"message": ...}.
 */
package gateway

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.YearMonth
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PaymentGateway(private val apiKey: String, private val countryCode: String) {

    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun refuseUnless(valid: Boolean, message: String, status: Int = 400) {
        if (!valid) throw Refusal(status, message)
    }

    // Session id to whether the session holds an accepted card.
    private val sessions = ConcurrentHashMap<String, Boolean>()
    private val invoices = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        handle("InitiateSession") { JSONObject().put("sessionId", initiateSession()).put("countryCode", countryCode) }
        handle("SubmitCard") { card ->
            val sessionId = card.getString("sessionId")
            refuseUnless(sessions.containsKey(sessionId), "Unknown session", 404)
            val number = card.optString("number")
            refuseUnless(number.isNotEmpty(), "Card number is required")
            refuseUnless(number.matches(Regex("\\d{12,19}")) && luhn(number), "Invalid card number")
            val expiry = Regex("(0[1-9]|1[0-2])/?(\\d\\d)").matchEntire(card.optString("expiry"))?.groupValues
            refuseUnless(expiry != null, "Invalid expiry date")
            refuseUnless(YearMonth.of(2000 + expiry!![2].toInt(), expiry[1].toInt()) >= YearMonth.now(), "The card has expired")
            refuseUnless(card.optString("securityCode").matches(Regex("\\d{3,4}")), "Invalid security code")
            sessions[sessionId] = true
            JSONObject().put("sessionId", sessionId).put("countryCode", countryCode)
        }
        handle("ExecutePayment") { payment ->
            refuseUnless(sessions[payment.getString("sessionId")] == true, "The session holds no accepted card")
            val invoiceId = UUID.randomUUID().toString()
            invoices[invoiceId] = JSONObject().put("invoiceId", invoiceId).put("invoiceStatus", "Paid")
                .put("invoiceValue", payment.getDouble("invoiceValue"))
            JSONObject().put("invoiceId", invoiceId)
        }
        handle("GetPaymentStatus") { invoices[it.getString("invoiceId")] ?: throw Refusal(404, "Unknown invoice") }
    }

    fun initiateSession() = UUID.randomUUID().toString().also { sessions[it] = false }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun luhn(number: String) =
        number.reversed().mapIndexed { i, c -> (c - '0') * (i % 2 + 1) }.sumOf { it / 10 + it % 10 } % 10 == 0

    private fun handle(call: String, answer: (JSONObject) -> JSONObject) = server.createContext("/$call") { exchange ->
        val (status, body) = try {
            refuseUnless(exchange.requestHeaders.getFirst("Authorization") == "Bearer $apiKey", "Invalid API key", 401)
            200 to answer(JSONObject(exchange.requestBody.reader().readText().ifEmpty { "{}" }))
        } catch (e: Refusal) {
            e.status to JSONObject().put("message", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
