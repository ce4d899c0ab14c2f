/*
 * Turns off SOCKS5 and its VPN-to-SOCKS5 orientation through UserKnobs, leaving UI state
 * untouched.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.util.UserKnobs

private suspend fun TokenViewModel.resetSocks5Settings() {
    UserKnobs.setSocks5Enabled(false)
    UserKnobs.setSocks5OrientationVpnToSocks5(false)
}
