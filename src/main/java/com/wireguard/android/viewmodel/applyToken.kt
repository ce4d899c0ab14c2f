/*
 * Trims the stored token, with null becoming empty, and puts it in UI state if changed. It then
 * restarts status monitoring with it, even when unchanged.
 */
package com.wireguard.android.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun TokenViewModel.applyToken(stored: String?) {
    val v = stored?.trim().orEmpty()
    _uiState.update { if (it.token == v) it else it.copy(token = v) }
    restartTokenStatusMonitoring(v)
}
