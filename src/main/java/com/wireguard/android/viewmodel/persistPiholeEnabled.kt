/*
 * Hands the Pi-hole enabled flag to UserKnobs.setPiholeEnabled unchanged.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.util.UserKnobs

private suspend fun TokenViewModel.persistPiholeEnabled(enabled: Boolean) {
    UserKnobs.setPiholeEnabled(enabled)
}
