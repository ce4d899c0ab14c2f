/*
 * Turns SOCKS5 off and clears both routing direction flags together in a single UI state update.
 */
package com.wireguard.android.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun TokenViewModel.resetSocks5State(enabled: Boolean) {
    _uiState.update { it.copy(socks5Enabled = false, vpnRouteToSocks = false, socks5RouteToVpn = false) }
}
