package com.wireguard.android.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun TokenViewModel.resetSocks5Orientation(enabled: Boolean) {
    // Clears orientation and the active flag but leaves socks5Enabled as it was.
    _uiState.update { it.copy(socks5OrientationVpnToSocks5 = false, socks5Active = false) }
}
