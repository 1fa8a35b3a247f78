package com.ixsatia.vpn.standalone.vpn

/**
 * Holds a reference to the running VPN service instance.
 */
object VpnConnector {
    /**
     * Null when no service instance is set; callers must handle null.
     */
    var serviceInstance: IxsatiaVpnService? = null
}
