// Robolectric host part: under Robolectric android.system.Os.kill kills nothing; here it ends the
// process with that pid, as the device's kernel would.
package host

import android.system.Os
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Os::class)
class ShadowOsKill {
    companion object {
        @JvmStatic
        @Implementation
        fun kill(pid: Int, signal: Int) {
            ProcessHandle.of(pid.toLong()).ifPresent { it.destroyForcibly() }
        }
    }
}
