// Stand-in for AndroidX's androidx.activity.result types (ActivityResult, ActivityResultLauncher),
// which no reachable registry serves.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

class ActivityResultLauncher<I>(private val start: (I) -> Unit) {
    fun launch(input: I) = start(input)
}
