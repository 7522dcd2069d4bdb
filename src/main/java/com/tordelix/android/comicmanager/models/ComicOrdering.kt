package com.tordelix.android.comicmanager.models

import com.tordelix.core.ComicTitles

// Explicit nest order first, then title, then id as a stable tie-breaker.
val nestComicOrder = Comparator<Comic> { a, b ->
    val hasBothExplicitOrders = a.nestOrder != null && b.nestOrder != null
    if (hasBothExplicitOrders && a.nestOrder != b.nestOrder) {
        a.nestOrder.compareTo(b.nestOrder)
    } else if ((a.nestOrder == null) != (b.nestOrder == null)) {
        // A comic with an order goes before one without, which keeps the comparison transitive.
        if (a.nestOrder == null) 1 else -1
    } else {
        ComicTitles.compare(a.title, b.title).takeIf { it != 0 } ?: a.id.compareTo(b.id)
    }
}
