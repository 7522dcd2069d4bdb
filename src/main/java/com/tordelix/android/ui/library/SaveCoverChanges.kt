/*
 * Saves a user's crop of a comic cover. saveCoverChanges runs coverCrop on the IO dispatcher and
 * passes the result to comics.setCustomCover, then records telemetry, shows a toast and calls
 * onSaved. coverCrop turns the viewport size, zoom and pan offset into a rectangle of source
 * pixels. busy is set back to false on every exit, including cancellation.
 */
package com.tordelix.android.ui.library

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.result
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppGraph.saveCoverChanges(
    image: Bitmap,
    comic: Comic,
    viewport: MutableState<IntSize>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    busy: MutableState<Boolean>,
    onSaved: () -> Unit,
) {
    try {
        withContext(Dispatchers.IO) {
            val cropped = coverCrop(image, viewport.value.width, viewport.value.height, zoom.floatValue, offset.value)
            try {
                // The custom cover file, the DAO row and the old custom cover's removal.
                comics.setCustomCover(comic, cropped)
            } finally {
                // The crop can be the caller's own bitmap, so only a separate copy is recycled;
                // recycling image would break whatever still draws it.
                if (cropped !== image) cropped.recycle()
            }
        }
        telemetry.result(Event.COVER_RESULT)
        ToastManager.show("封面已更新", ToastKind.SUCCESS)
        onSaved()
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (error: Exception) {
        telemetry.result(Event.COVER_RESULT, error)
        telemetry.failure("cover", error)
        ToastManager.show("封面保存失败，请重试", ToastKind.ERROR)
    } finally {
        busy.value = false
    }
}

/**
 * The part of [image] the crop viewport shows at [zoom] and [offset] (screen pixels), in source
 * pixels. May return [image] itself when the crop covers all of it.
 */
internal fun coverCrop(image: Bitmap, viewportWidth: Int, viewportHeight: Int, zoom: Float, offset: Offset): Bitmap {
    // Maps the visible viewport region back to source-image pixels.
    val viewportSize = IntSize(viewportWidth, viewportHeight)
    // This is a cover-fit scale: the larger ratio fills the viewport. For example, a 1000x2000
    // image in a 500x500 viewport gives max(0.5, 0.25) = 0.5.
    val baseScale = max(
        viewportSize.width.toFloat() / image.width,
        viewportSize.height.toFloat() / image.height,
    )
    val displayedScale = baseScale * zoom
    // At zoom 2 the displayed scale is 1.0, so 500 / 1.0 gives a 500-pixel-wide source strip.
    // Clamping keeps it at least 1 pixel and no wider than the image.
    val sourceWidth = (viewportSize.width / displayedScale)
        .roundToInt()
        .coerceIn(1, image.width)
    val sourceHeight = (viewportSize.height / displayedScale)
        .roundToInt()
        .coerceIn(1, image.height)
    val centeredX = (image.width - sourceWidth) / 2f
    val centeredY = (image.height - sourceHeight) / 2f
    // The screen offset is divided by the scale to get source pixels. Panning right shows more of
    // the left, so the offset is subtracted. In the example, 250 - 100 / 1.0 = 150, clamped to
    // stay inside the image.
    val x = (centeredX - offset.x / displayedScale)
        .roundToInt()
        .coerceIn(0, image.width - sourceWidth)
    val y = (centeredY - offset.y / displayedScale)
        .roundToInt()
        .coerceIn(0, image.height - sourceHeight)
    return Bitmap.createBitmap(
        image,
        x,
        y,
        sourceWidth,
        sourceHeight,
    )
}
