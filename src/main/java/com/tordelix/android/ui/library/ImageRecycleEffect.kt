package com.tordelix.android.ui.library

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class ImageRecycleEffect(
    private val image: Bitmap?,
) : DisposableEffectResult {
    /**
     * Recycles the bitmap on disposal; a null image does nothing.
     */
    override fun dispose() = image?.recycle() ?: Unit
}

/** Recycles [image] now, as the effect does on disposal; null does nothing. */
internal fun releaseBitmap(image: Bitmap?) = ImageRecycleEffect(image).dispose()
