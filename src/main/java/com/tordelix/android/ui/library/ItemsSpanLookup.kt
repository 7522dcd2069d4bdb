/*
 * Turns a per-item grid span function into the index-based form, passing the span scope through
 * unchanged; an index outside items throws.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsSpanLookup(
    val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
