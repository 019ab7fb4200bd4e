/*
 * Stand-in for a6.NfcCardUtils of the NFC card-reading library, which is not served here. The view
 * only creates it once an NFC adapter is found; reading is done by p5.CardNfcAsyncTask.
 */
package a6

import android.app.Activity

class NfcCardUtils(activity: Activity)
