/*
 * Resolves a hostname or IP literal to its textual address through InetAddress.
 */
package com.ixsatia.vpn.standalone.ui

import java.net.InetAddress

internal fun resolveHostAddress(
    serverIpOrDomain: String
): String {
    return InetAddress.getByName(serverIpOrDomain).hostAddress
}
