/*
 * Stand-in for the payment gateway's HTTP API, which can't be had here: an in-memory server on the
 * loopback address. Each call is a POST of JSON with "Authorization: Bearer <API key>"; a refusal
 * answers {"message": ...}. InitiateSession and SubmitCard answer {sessionId, countryCode},
 * ExecutePayment {invoiceId}, GetPaymentStatus {invoiceId, invoiceStatus, invoiceValue}.
 */
package gateway

import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.YearMonth
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PaymentGateway(private val apiKey: String, private val countryCode: String) {

    private class Refusal(val status: Int, message: String) : Exception(message)

    // Session id to whether the session holds an accepted card.
    private val sessions = ConcurrentHashMap<String, Boolean>()
    private val invoices = ConcurrentHashMap<String, JSONObject>()
    private val lastInvoiceId = AtomicInteger(1000)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    private fun session(sessionId: String) =
        JSONObject().put("sessionId", sessionId).put("countryCode", countryCode)

    init {
        handle("InitiateSession") {
            UUID.randomUUID().toString().also { sessions[it] = false }.let(::session)
        }
        handle("SubmitCard") { card ->
            val sessionId = card.getString("sessionId")
            if (!sessions.containsKey(sessionId)) throw Refusal(404, "Unknown session")
            val number = card.optString("number")
            if (number.isEmpty()) throw Refusal(400, "Card number is required")
            if (!luhn(number)) throw Refusal(400, "Invalid card number")
            val (month, year) = Regex("(0[1-9]|1[0-2])/?(\\d\\d)").matchEntire(card.optString("expiry"))
                ?.destructured ?: throw Refusal(400, "Invalid expiry date")
            if (YearMonth.of(2000 + year.toInt(), month.toInt()) < YearMonth.now()) throw Refusal(400, "The card has expired")
            if (!card.optString("securityCode").matches(Regex("\\d{3,4}"))) throw Refusal(400, "Invalid security code")
            sessions[sessionId] = true
            session(sessionId)
        }
        handle("ExecutePayment") { payment ->
            if (sessions[payment.getString("sessionId")] != true) throw Refusal(400, "The session holds no accepted card")
            val invoiceId = lastInvoiceId.incrementAndGet().toString()
            invoices[invoiceId] = JSONObject().put("invoiceId", invoiceId).put("invoiceStatus", "Paid")
                .put("invoiceValue", payment.getDouble("invoiceValue"))
            JSONObject().put("invoiceId", invoiceId)
        }
        handle("GetPaymentStatus") { invoices[it.getString("invoiceId")] ?: throw Refusal(404, "Unknown invoice") }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun luhn(number: String) = number.length in 12..19 && number.all { it.isDigit() } &&
        number.reversed().mapIndexed { i, c -> (c - '0') * (i % 2 + 1) }.sumOf { if (it > 9) it - 9 else it } % 10 == 0

    private fun handle(call: String, answer: (JSONObject) -> JSONObject) = server.createContext("/$call") { exchange ->
        val (status, body) = try {
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") throw Refusal(401, "Invalid API key")
            200 to answer(JSONObject(exchange.requestBody.reader().readText().ifEmpty { "{}" }))
        } catch (e: Refusal) {
            e.status to JSONObject().put("message", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("message", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
