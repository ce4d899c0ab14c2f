/*
 * Quota usage in bytes, with status and expiry as raw strings.
 */
package com.wireguard.android.viewmodel

data class TokenUsageState(
    val totalBytes: Long,
    val usedBytes: Long,
    val remainingBytes: Long,
    val status: String,
    val expiresAt: String? = null,
)
