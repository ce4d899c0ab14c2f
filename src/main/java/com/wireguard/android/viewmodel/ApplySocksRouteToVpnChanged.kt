/*
 * Writes false through UserKnobs.setSocks5OrientationVpnToSocks5 from a suspending TokenViewModel
 * extension.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.util.UserKnobs

private suspend fun TokenViewModel.applySocksRouteToVpnChanged() {
    UserKnobs.setSocks5OrientationVpnToSocks5(false)
}
