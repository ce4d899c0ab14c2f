/*
 * Passes the trimmed server host to UserKnobs, turning a blank string into null.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.util.UserKnobs

private suspend fun TokenViewModel.persistSelectedServerHost(trimmed: String) {
    UserKnobs.setSelectedServerHost(trimmed.ifBlank { null })
}
