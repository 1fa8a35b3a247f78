// Robolectric host part: stands in for the TUN device behind VpnService.Builder. Under Robolectric
// the String overloads throw (InetAddress.parseNumericAddress is Android-only) and establish()
// gives null; here they record the interface's setup and establish() hands back a file descriptor.
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val setup = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = record("dns $address")

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = setup.toList()
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun record(entry: String): VpnService.Builder {
        setup.add(entry)
        return builder
    }

    companion object {
        /** The setup of the last interface established. */
        @JvmStatic
        var established: List<String> = emptyList()
    }
}
