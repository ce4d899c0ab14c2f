package com.wireguard.android.viewmodel

// Non-finite load values are treated as 0.0 when ordering.
private class LoadPercentComparator : Comparator<ServerOptionState> {
    /**
     * NaN or infinite loads tie with 0.0, so they sort before 12.5.
     */
    override fun compare(a: ServerOptionState, b: ServerOptionState): Int =
        compareValues(
            a.loadPercent.takeIf { it.isFinite() } ?: 0.0,
            b.loadPercent.takeIf { it.isFinite() } ?: 0.0,
        )
}
