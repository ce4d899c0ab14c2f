package com.wireguard.android.activity

import com.wireguard.android.viewmodel.ServerOptionState

private fun ServerOptionState.displayName(): String {
    // A label of only whitespace counts as absent.
    val normalizedLabel = label?.trim().orEmpty()
    if (normalizedLabel.isNotBlank()) return normalizedLabel
    return when {
        // Region "EU" with city "Paris" gives "EU - Paris".
        region.isNotBlank() && city.isNotBlank() -> "$region - $city"
        city.isNotBlank() -> city
        region.isNotBlank() -> region
        else -> hostname
    }
}
