/*
 * Passes the trimmed proxy to UserKnobs, turning a blank string into null.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.util.UserKnobs

private suspend fun TokenViewModel.persistProxy(trimmed: String) {
    UserKnobs.setProxy(trimmed.ifBlank { null })
}
