// Robolectric host part: ShadowLocationManager ignores the test (mock) provider calls; here they
// map onto its enabled state and simulated locations, so getLastKnownLocation and listeners see them.
package host

import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

@Implements(LocationManager::class)
class ShadowMockLocationManager : ShadowLocationManager() {
    @Implementation
    fun addTestProvider(provider: String, properties: ProviderProperties) = setProviderEnabled(provider, false)

    @Implementation
    fun setTestProviderEnabled(provider: String, enabled: Boolean) = setProviderEnabled(provider, enabled)

    @Implementation
    fun setTestProviderLocation(provider: String, location: Location) = simulateLocation(location)

    @Implementation
    fun removeTestProvider(provider: String) = setProviderEnabled(provider, false)
}
