/*
 * Stores the given token through UserKnobs, storing null instead when it is empty or
 * whitespace-only.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.util.UserKnobs

private suspend fun TokenViewModel.applyTokenChanged(trimmed: String) {
    UserKnobs.setAccessToken(if (trimmed.isBlank()) null else trimmed)
}
