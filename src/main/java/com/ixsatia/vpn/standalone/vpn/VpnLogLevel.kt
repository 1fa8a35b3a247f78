/*
 * Logging verbosity levels; declaration order gives ordinals INFO=0, DEBUG=1, TRACE=2.
 */
package com.ixsatia.vpn.standalone.vpn

enum class VpnLogLevel {
    INFO, DEBUG, TRACE
}
