/*
 * Writes false to the SOCKS5 enabled setting through UserKnobs, whatever the caller's state.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.util.UserKnobs

private suspend fun TokenViewModel.applySocksEnabledChanged() {
    UserKnobs.setSocks5Enabled(false)
}
