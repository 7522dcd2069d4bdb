/*
 * Lets the user choose a new cover for a comic, either from one of its own pages or from an image
 * picked from the device, then zoom and pan it in a crop view before saving. ChangeCoverSheet
 * keeps the chosen image in `source`, and a non-null value presents CoverCropSheet on top of the
 * chooser. The crop sheet's onBack clears `source` and returns to the chooser, while onSaved is
 * the outer onDismiss and closes both sheets. CoverCropSheet loads the bitmap on the IO
 * dispatcher, releases it when it is replaced or the sheet leaves, and hands its state holders to
 * saveCoverChanges.
 */
package com.tordelix.android.ui.library

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.tordelix.android.R
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.ui.IosConfirmButton
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChangeCoverSheet(graph: AppGraph, comic: Comic, onDismiss: () -> Unit) {
    // Starts as an empty list, so the page grid is empty until the DAO flow emits its first value.
    val pages by graph.comics.dao.observePages(comic.id).collectAsState(initial = emptyList())
    // False selects the page tab (index 0), and true selects the gallery tab (index 1).
    var photo by remember { mutableStateOf(false) }
    // Holds either the picked content Uri or a page's file, the two kinds the loader takes. A
    // non-null value presents the crop sheet.
    var source by remember { mutableStateOf<Any?>(null) }
    // GetContent yields null when the user cancels, and only a non-null Uri sets `source`, so a
    // cancelled pick leaves the chooser open.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        it?.let { uri -> source = uri }
    }
    IosSheet(onDismiss) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.width(60.dp), contentAlignment = Alignment.TopStart) {
                ComicCover(graph, comic, false, false)
            }
            Text(comic.title, color = IosPalette.text, style = iosText(16, FontWeight.SemiBold), maxLines = 2)
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp).height(32.dp).clip(RoundedCornerShape(8.dp))
                .background(IosPalette.theme),
            verticalAlignment = Alignment.Top,
        ) {
            // A tab is highlighted when `photo` matches whether it is index 1; for example, with
            // photo = false only index 0 gets the background colour.
            listOf("从本漫画选择", "从相册选择").forEachIndexed { index, label ->
                Box(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp))
                        .background(if (photo == (index == 1)) IosPalette.background else IosPalette.theme)
                        .iosClick {
                            // Tapping the gallery tab switches to it and opens the picker at once,
                            // while tapping the page tab only switches.
                            photo = index == 1
                            if (photo) picker.launch("image/*")
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(tr(label), color = IosPalette.text, style = iosText(14, FontWeight.SemiBold)) }
            }
        }
        if (photo) {
            // Lets the user reopen the picker after cancelling it, since the tab is already
            // selected.
            Box(Modifier.weight(1f).fillMaxWidth().iosClick { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                Text(tr("选择照片"), color = IosPalette.text, style = iosText(18))
            }
        } else {
            // Adaptive(90.dp) fits as many columns at least 90dp wide as the width allows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(90.dp),
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by page id keeps each cell tied to its page when the observed list
                // changes.
                items(pages, key = { it.id }) { page ->
                    Box(Modifier.fillMaxWidth().aspectRatio(0.7f).clip(RoundedCornerShape(4.dp)).iosClick { source = graph.files.resolve(page.path) }) {
                        PageImage(graph, page, ContentScale.Crop, "")
                    }
                }
            }
        }
    }
    // Shows the crop sheet while `source` is non-null and passes that value in as `it`.
    IosPresentation(source) {
        // onBack clears `source`, which hides the crop sheet and returns to the chooser.
        CoverCropSheet(graph, comic, it, { source = null }, onDismiss)
    }
}

/** Zooms, pans and crops the chosen image, then sets it as the cover. */
@Composable
private fun CoverCropSheet(graph: AppGraph, comic: Comic, source: Any, onBack: () -> Unit, onSaved: () -> Unit) {
    val context = LocalContext.current
    // Keyed on `source`, so picking another image resets the bitmap, zoom and offset, while the
    // viewport and busy flag carry over.
    var bitmap by remember(source) { mutableStateOf<Bitmap?>(null) }
    val zoomState = remember(source) { mutableFloatStateOf(1f) }
    var zoom by zoomState
    val offsetState = remember(source) { mutableStateOf(Offset.Zero) }
    var offset by offsetState
    // Holds a 1x1 placeholder until onSizeChanged reports the real crop box size.
    val viewportState = remember { mutableStateOf(IntSize(1, 1)) }
    var viewport by viewportState
    // The State objects are kept alongside their delegates so saveCoverChanges can read them and
    // clear busy after the coroutine ends.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()
    // Keyed on `source`, so a new source cancels any load still running and starts another.
    LaunchedEffect(source) {
        try {
            bitmap = withContext(Dispatchers.IO) { loadCoverBitmap(source, context) }
        } catch (e: CancellationException) {
            // Rethrowing cancellation means leaving the sheet or changing the source does not show
            // the failure toast.
            throw e
        } catch (_: Exception) {
            ToastManager.show("加载图片失败", ToastKind.ERROR)
            // A failed load returns to the chooser instead of leaving the spinner up.
            onBack()
        }
    }
    DisposableEffect(bitmap) {
        // Captures the current bitmap so onDispose releases this one, not the bitmap that replaces
        // it.
        val image = bitmap
        onDispose { releaseBitmap(image) }
    }
    // Dismissing is ignored while a save runs.
    IosSheet(onDismiss = { if (!busy) onBack() }) {
        Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            bitmap?.let { initialImage ->
                // The offset is limited to how far the scaled image extends past the viewport.
                val base = maxOf(viewport.width / initialImage.width.toFloat(), viewport.height / initialImage.height.toFloat()) * zoom
                // For example, an image scaled to 850x400 in a 600x400 viewport gives
                // maxX = (850 - 600) / 2 = 125 and maxY = 0, so the image pans only horizontally.
                val maxX = ((initialImage.width * base - viewport.width) / 2f).coerceAtLeast(0f)
                // base is the cover-fit scale times zoom; for example, a 1000x500 image in a
                // 600x400 viewport fits at max(0.6, 0.8) = 0.8, or 800x400, which gives maxX = 100
                // at zoom 1.
                val maxY = ((initialImage.height * base - viewport.height) / 2f).coerceAtLeast(0f)
                // Only the drawn offset is clamped and the stored offset is left as it is; with
                // maxX = 125, a stored x of 300 draws at 125.
                val clampedOffset = Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
                // Each layout change writes the measured size into viewport, which feeds the next
                // base calculation.
                val crop = Modifier.fillMaxWidth().aspectRatio(0.7058824f).onSizeChanged { viewport = it }
                    .clip(RoundedCornerShape(8.dp)).background(IosPalette.theme).pointerInput(initialImage) {
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            // The crop handler's bounds: 1 to 5 times the cover fit.
                            zoom = (zoom * gestureZoom).coerceIn(1f, 5f)
                            // The pan is added unscaled, in viewport pixels, matching the
                            // translation units below.
                            offset += pan
                        }
                    }
                Box(crop) {
                    Image(
                        bitmap = initialImage.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().graphicsLayer {
                            // ContentScale.Crop already cover-fits the image, so this layer zoom
                            // matches the fit-times-zoom scale used for the clamp.
                            scaleX = zoom
                            scaleY = zoom
                            translationX = clampedOffset.x
                            translationY = clampedOffset.y
                        },
                        contentScale = ContentScale.Crop,
                    )
                }
            } ?: CircularProgressIndicator()
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Close calls onSaved, which dismisses the whole chooser, and it is ignored while a
            // save runs.
            Box(Modifier.size(44.dp).iosClick { if (!busy) onSaved() }, contentAlignment = Alignment.Center) {
                IosIcon(R.drawable.ios_close, "关闭", size = 24.dp)
            }
            // Returns to the chooser so another page or photo can be picked.
            IosConfirmButton("重新选择", false, Modifier.weight(1f)) { if (!busy) onBack() }
            IosConfirmButton(if (busy) "保存中…" else "设为封面", true, Modifier.weight(1f)) {
                // Does nothing until the bitmap has loaded.
                val image = bitmap ?: return@IosConfirmButton
                // Blocks a second save while one is already in progress.
                if (busy) return@IosConfirmButton
                // Busy is set before the coroutine launches, so a quick second tap is caught by
                // the check above.
                busy = true
                // Crops, stores the custom cover through ComicRepository.setCustomCover (file, DAO
                // row, old custom cover removed), shows the toasts and clears busy when it ends.
                scope.launch { graph.saveCoverChanges(image, comic, viewportState, zoomState, offsetState, busyState, onSaved) }
            }
        }
    }
}
