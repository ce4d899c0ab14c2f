package com.wireguard.android.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun TokenViewModel.resetSocks5State(enabled: Boolean) {
    // Disables SOCKS5 entirely: enabled, orientation and active all reset together.
    _uiState.update { it.copy(socks5Enabled = false, socks5OrientationVpnToSocks5 = false, socks5Active = false) }
}
