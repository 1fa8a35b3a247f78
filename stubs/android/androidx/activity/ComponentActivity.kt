// Stand-in for AndroidX's androidx.activity.ComponentActivity, which no reachable registry serves:
// an Activity that keeps the Compose content given to setContent (the host renders it) and hands
// the results coming back to onActivityResult to the launchers registered on it.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** The content setContent was given, with LocalContext bound to this activity. */
    var content: (@Composable () -> Unit)? = null
        internal set

    private val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    internal fun registerForResult(callback: (Int, Intent?) -> Unit): Int {
        val requestCode = resultCallbacks.size + 1
        resultCallbacks[requestCode] = callback
        return requestCode
    }

    @Deprecated("Activity results reach the launchers registered here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }
}
