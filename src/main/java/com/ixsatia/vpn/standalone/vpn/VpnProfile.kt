/*
 * Named VPN configuration keyed by id; only its JSON text is mutable.
 */
package com.ixsatia.vpn.standalone.vpn

data class VpnProfile(val id: String, val name: String, var configJson: String)
