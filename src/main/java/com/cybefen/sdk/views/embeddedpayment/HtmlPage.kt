/*
 * Builds the card form as one HTML string: the style's pixel sizes and ARGB colors become CSS, its
 * texts are HTML-encoded, and the session and country ride on the form as data attributes. The
 * script checks the fields, marks bad ones with the error class and sends the card as JSON to the
 * Android bridge; nothing in the page calls validate, submit or fill, which are left for the host
 * to run.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.content.Context
import android.text.TextUtils.htmlEncode
import com.cybefen.sdk.entity.PaymentCardViewConfig

/** The card page, styled from the config; its script calls the `Android` bridge. */
class HtmlPage(context: Context) {

    private val density = context.resources.displayMetrics.density

    /**
     * Screen pixels back to CSS pixels: at a density of 2, a 16-pixel radius gives "8.0px".
     */
    private fun px(pixels: Float) = "${pixels / density}px"

    /**
     * ARGB int to CSS #RRGGBBAA with alpha moved last: opaque red 0xFFFF0000 gives #FF0000FF.
     */
    private fun color(color: Int) = String.format("#%06X%02X", color and 0xFFFFFF, color ushr 24)

    fun generateHTML(config: PaymentCardViewConfig): String {
        val input = config.cardStyle.input
        val label = config.cardStyle.label
        // The id is what the script reads and marks; the label appears only when labels are
        // displayed.
        fun field(id: String, labelText: String, placeHolder: String) =
            (if (label.display) "<label for=\"$id\">${htmlEncode(labelText)}</label>" else "") +
                "<input id=\"$id\" placeholder=\"${htmlEncode(placeHolder)}\">"
        // Card-brand icons: plain placeholders.
        val icons = if (config.cardStyle.hideCardIcons) "" else
            "<p id=\"icons\"><b style=\"background:#1A1F71\">VISA</b> <b style=\"background:#D8232A\">MASTERCARD</b></p>"
        val nfcHint = if (config.showNFCReadCardIcon) "<p id=\"nfc\">Hold your card to the phone</p>" else ""
        // send() posts the card even when a check fails; the checks only set the error border.
        // digits() drops every non-digit, and expiry takes an optional slash ('0127' passes,
        // '1/27' fails). binChanged reports each new six-digit prefix once and forgets shorter
        // ones, so retyping reports again; fill calls it because setting value fires no input
        // event, and pad turns 7 into 07 and 2027 into 27.
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><style>
input { display: block; box-sizing: border-box; width: 100%;
  color: ${color(input.color)}; border: ${px(input.borderWidth)} solid ${color(input.borderColor)};
  border-radius: ${px(input.borderRadius)}; font-size: ${px(input.fontSize)};
  font-family: ${input.fontFamily}, sans-serif; height: ${px(input.inputHeight)}; margin: ${px(input.inputMargin)} 0; }
input.error { border-color: ${color(config.cardStyle.error.borderColor)}; }
label { color: ${color(label.color)}; font-weight: ${label.fontWeight}; font-family: ${label.fontFamily}, sans-serif; }
#icons b { padding: 2px 6px; color: #FFFFFF; font-size: 10px; }
</style></head><body>
<form id="card" data-session="${htmlEncode(config.sessionId)}" data-country="${htmlEncode(config.countryCode)}">
$icons
${field("name", label.text.holderName, input.placeHolder.holderName)}
${field("number", label.text.cardNumber, input.placeHolder.cardNumber)}
${field("expiry", label.text.expiryDate, input.placeHolder.expiryDate)}
${field("cvv", label.text.securityCode, input.placeHolder.securityCode)}
$nfcHint</form>
<script>
function el(id) { return document.getElementById(id); }
function digits(value) { return String(value).replace(/\D/g, ''); }
function send(method) {
  var card = { sessionId: el('card').dataset.session, cardHolderName: el('name').value.trim(),
    number: digits(el('number').value), expiry: el('expiry').value.trim(), securityCode: el('cvv').value.trim() };
  var valid = { name: card.cardHolderName != '', number: /^\d{12,19}$/.test(card.number),
    expiry: /^(0[1-9]|1[0-2])\/?\d\d$/.test(card.expiry), cvv: /^\d{3,4}$/.test(card.securityCode) };
  for (var id in valid) el(id).classList.toggle('error', !valid[id]);
  Android[method](JSON.stringify(card));
}
function validate() { send('validateCard'); }
function submit() { send('submitCard'); }
var bin = '';
function binChanged() {
  var first = digits(el('number').value).slice(0, 6);
  if (first != bin && (bin = first).length == 6) Android.cardBinChanged(bin);
}
function pad(value) { return ('0' + value).slice(-2); }
function fill(cardNumber, expiryMonth, expiryYear) {
  el('number').value = cardNumber;
  el('expiry').value = pad(expiryMonth) + '/' + pad(expiryYear);
  binChanged();
}
el('number').addEventListener('input', binChanged);
</script></body></html>"""
    }
}
