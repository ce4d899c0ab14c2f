/*
 * Holds required WireGuard config text plus optional SOCKS and Pi-hole settings, each defaulting
 * to null.
 */
package com.wireguard.android.network

data class TokenExchangeResult(
    val wireGuardConfig: String,
    val socksEnabled: Boolean? = null,
    val socksRouteToVpn: Boolean? = null,
    val vpnRouteToSocks: Boolean? = null,
    val piHoleEnabled: Boolean? = null,
    val piHoleDns: String? = null
)
