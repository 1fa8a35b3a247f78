package com.ixsatia.vpn.standalone.vpn

// Моментальный снимок состояния VPN подключения
enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
