/*
 * Trims the stored server host, with null becoming empty, and keeps the existing state object when
 * the value is unchanged.
 */
package com.wireguard.android.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun TokenViewModel.applySelectedServerHost(stored: String?) {
    val v = stored?.trim().orEmpty()
    _uiState.update { if (it.selectedServerHost == v) it else it.copy(selectedServerHost = v) }
}
