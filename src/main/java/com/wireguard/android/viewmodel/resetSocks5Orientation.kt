/*
 * Clears both SOCKS5 routing direction flags in UI state, leaving socks5Enabled as it is.
 */
package com.wireguard.android.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun TokenViewModel.resetSocks5Orientation(enabled: Boolean) {
    _uiState.update { it.copy(vpnRouteToSocks = false, socks5RouteToVpn = false) }
}
