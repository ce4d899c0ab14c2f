/*
 * Wraps another comparator: its nonzero result wins, and only ties fall back to hostname order.
 */
package com.wireguard.android.viewmodel

private class HostnameTiebreakComparator(
    private val comparator: Comparator<ServerOptionState>,
) : Comparator<ServerOptionState> {
    override fun compare(a: ServerOptionState, b: ServerOptionState): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.hostname, b.hostname)
}
