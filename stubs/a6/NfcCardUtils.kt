/* Stand-in for the NFC card-reading library (not served); the view only creates it. */
package a6

import android.app.Activity

class NfcCardUtils(activity: Activity)
