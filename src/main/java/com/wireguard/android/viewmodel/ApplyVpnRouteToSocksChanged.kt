/*
 * Also writes false through UserKnobs.setSocks5OrientationVpnToSocks5, as a suspending
 * TokenViewModel extension.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.util.UserKnobs

private suspend fun TokenViewModel.applyVpnRouteToSocksChanged() {
    UserKnobs.setSocks5OrientationVpnToSocks5(false)
}
