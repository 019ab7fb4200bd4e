/*
 * Stand-in for the NFC card-reading library: off the main thread it selects the payment directory
 * over IsoDep, reads a record and takes the number and expiry from tag 57 (Track 2 equivalent data).
 */
package p5

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.concurrent.thread

class CardNfcAsyncTask private constructor(private val callback: CardNfcCallback, private val tag: Tag?) {

    interface CardNfcCallback {
        fun startNfcReadCard()
        fun cardIsReadyToRead()
        fun doNotMoveCardSoFast()
        fun unknownEmvCard()
        fun cardWithLockedNfc()
        fun finishNfcReadCard()
    }

    class CardNfcAsyncTaskBuilder(
        private val callback: CardNfcCallback,
        private val intent: Intent,
        private val startRead: Boolean
    ) {
        @Suppress("DEPRECATION")
        fun build() = CardNfcAsyncTask(callback, intent.getParcelableExtra(NfcAdapter.EXTRA_TAG))
            .also { if (startRead) it.read() }
    }

    private var cardNumber: String? = null
    private var expiryDate: String? = null

    fun cardNumber() = cardNumber

    /** "MM/YY" */
    fun expiryDate() = expiryDate

    private fun read() {
        val main = Handler(Looper.getMainLooper())
        main.post { callback.startNfcReadCard() }
        thread {
            val outcome = try {
                readTrack2()
            } catch (e: IOException) {
                callback::doNotMoveCardSoFast
            } catch (e: IndexOutOfBoundsException) {
                callback::unknownEmvCard
            }
            main.post {
                outcome()
                callback.finishNfcReadCard()
            }
        }
    }

    /**
     * A full EMV read selects the card's application and reads the records its file locator lists;
     * this stub reads only record 1 of short file 1 right after selecting the payment directory.
     */
    private fun readTrack2(): () -> Unit {
        val isoDep = IsoDep.get(tag) ?: return callback::unknownEmvCard
        isoDep.connect()
        isoDep.use {
            if (!succeeded(it.transceive(SELECT_PAYMENT_DIRECTORY))) return callback::unknownEmvCard
            val record = it.transceive(READ_RECORD)
            if (!succeeded(record)) return callback::cardWithLockedNfc
            val track2 = find(record, 0x57)?.joinToString("") { b -> "%02X".format(b) }
            val separator = track2?.indexOf('D') ?: -1
            if (separator < 0) return callback::unknownEmvCard
            cardNumber = track2!!.substring(0, separator)
            expiryDate = track2.substring(separator + 3, separator + 5) + "/" + track2.substring(separator + 1, separator + 3)
            return callback::cardIsReadyToRead
        }
    }

    private fun succeeded(response: ByteArray) = response.takeLast(2) == listOf(0x90.toByte(), 0.toByte())

    // Finds a tag's value in a response's BER-TLV data, stepping into constructed tags.
    private fun find(data: ByteArray, wanted: Int): ByteArray? {
        var i = 0
        while (i < data.size - 2) {
            val first = data[i++].toInt() and 0xFF
            val tag = if (first and 0x1F == 0x1F) (first shl 8) or (data[i++].toInt() and 0xFF) else first
            var length = data[i++].toInt() and 0xFF
            if (length > 0x80) length = (1..length - 0x80).fold(0) { n, _ -> (n shl 8) or (data[i++].toInt() and 0xFF) }
            if (tag == wanted) return data.copyOfRange(i, i + length)
            if (first and 0x20 == 0) i += length
        }
        return null
    }

    private companion object {
        // SELECT "2PAY.SYS.DDF01", the proximity payment directory; READ RECORD 1 of short file 1.
        val SELECT_PAYMENT_DIRECTORY = byteArrayOf(0, 0xA4.toByte(), 4, 0, 14) + "2PAY.SYS.DDF01".toByteArray() + 0
        val READ_RECORD = byteArrayOf(0, 0xB2.toByte(), 1, 0x0C, 0)
    }
}
