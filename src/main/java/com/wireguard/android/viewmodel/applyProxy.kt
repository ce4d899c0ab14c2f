/*
 * Trims the stored proxy, with null becoming empty, and updates UI state only when it differs.
 */
package com.wireguard.android.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun TokenViewModel.applyProxy(stored: String?) {
    val v = stored?.trim().orEmpty()
    _uiState.update { if (it.proxy == v) it else it.copy(proxy = v) }
}
