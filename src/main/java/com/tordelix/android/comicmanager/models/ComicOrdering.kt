package com.tordelix.android.comicmanager.models

import com.tordelix.core.ComicTitles

// Explicit nest order first, then title, then id as a stable tie-breaker.
val nestComicOrder = Comparator<Comic> { a, b ->
    val hasBothExplicitOrders = a.nestOrder != null && b.nestOrder != null
    // An order set on only one comic is ignored, so both fall back to title.
    if (hasBothExplicitOrders && a.nestOrder != b.nestOrder) {
        a.nestOrder.compareTo(b.nestOrder)
    } else {
        ComicTitles.compare(a.title, b.title).takeIf { it != 0 } ?: a.id.compareTo(b.id)
    }
}
