// Stand-in for AndroidX's androidx.activity.compose (setContent, rememberLauncherForActivityResult),
// which no reachable registry serves. setContent keeps the content on the activity for the host to
// render with desktop Compose; a launcher starts the activity for a result and gets it back.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity) {
        val requestCode = activity.registerForResult { resultCode, data -> currentOnResult.value(contract.parseResult(resultCode, data)) }
        ActivityResultLauncher { input -> activity.startActivityForResult(contract.createIntent(activity, input), requestCode) }
    }
}
