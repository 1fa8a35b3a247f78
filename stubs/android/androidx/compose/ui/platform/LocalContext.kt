// Stand-in for Android Compose's androidx.compose.ui.platform.LocalContext, which the desktop
// Compose artifacts used here lack; setContent (stubs/android/androidx/activity/compose) provides it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
