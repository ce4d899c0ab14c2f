/*
 * Copies the given Pi-hole flag into the view model's UI state.
 */
package com.wireguard.android.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun TokenViewModel.applyPiholeEnabled(enabled: Boolean) {
    _uiState.update { it.copy(piHoleEnabled = enabled) }
}
