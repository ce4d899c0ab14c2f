/*
 * Maps network results to UI state objects by passing fields positionally, so argument order must
 * match each constructor's parameter order.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.network.ServerListEntry
import com.wireguard.android.network.TokenStatusResult

internal fun TokenStatusResult.toUiState() = TokenUsageState(
    totalBytes,
    usedBytes,
    remainingBytes,
    status,
    expiresAt,
)

internal fun ServerListEntry.toUiState() = ServerOptionState(
    region,
    city,
    hostname,
    endpoint,
    label,
    loadPercent,
)
