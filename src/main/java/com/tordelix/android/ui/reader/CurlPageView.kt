/*
 * Shows paged images full-screen, with pinch and double-tap zoom and page turns drawn either as a
 * curling sheet or as a folding two-page spread. configure supplies the image list and position,
 * and requestTurn or a swipe creates a Turn whose progress runs from 0 to 1. settle animates that
 * progress to one end, and settleFinish commits the index and starts any queued Request. Frames
 * are decoded one at a time on an IO coroutine into view-sized bitmaps, and a generation counter
 * discards results that arrive after the list, the size or the attachment changes. Only the
 * current page plus either the destination or its neighbours are retained, and failed pages are
 * remembered so they are skipped until a tap retries them.
 */
package com.tordelix.android.ui.reader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.media.ExifInterface
import android.os.SystemClock
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decoding needs the coroutine scope that exists only while attached, and the view registers
 * itself for memory callbacks only during that time.
 */
class CurlPageView(context: Context) : View(context), ComponentCallbacks2 {
  /**
   * Data-class equality matters here: configure compares the whole list element by element to
   * decide whether to reset, and only file is read when decoding.
   */
  data class Image(val id: String, val file: File)

  /**
   * progress 0 shows from and 1 shows to; corner is the cross-axis grip in -1..1 passed to
   * CurlGeometry; request is the Request this turn fulfils, and it is cleared when the turn is
   * rolled back.
   */
  private data class Turn(val from: Int, val to: Int, var progress: Float = 0f, var corner: Float = .55f, var request: Request? = null) {
    val forward = to > from
  }
  /**
   * Held either in pending while it waits for frames or for a running turn, or on a Turn once that
   * turn is under way.
   */
  internal data class Request(val target: Int, val animated: Boolean)

  var onLongPress: (Int) -> Unit = { }
  /**
   * Called with the new currentIndex after a completed turn or after skipping past a failed
   * current page, but not when configure moves the index.
   */
  var onProgress: (Int) -> Unit = { }
  var onTap: (Float) -> Unit = { }
  /**
   * Called when a swipe, pinch, long press or double tap starts, each of which also drops any
   * queued request.
   */
  var onInteraction: () -> Unit = { }
  /**
   * Reports the outcome of a request: it fires when the target is reached, when it was already
   * current, or when its page failed to decode.
   */
  var onRequestFinished: (Int) -> Unit = { }
  var onError: (String) -> Unit = { ToastManager.show(it, ToastKind.ERROR) }

  /**
   * When true, a turn is drawn by drawSpreadTurn as a fold around the vertical centre line instead
   * of a curl; page indexing is unchanged.
   */
  var dual = false

  /**
   * Changes only through configure, a completed turn, or skipping a failed page in startPending.
   */
  var currentIndex = 0
    private set

  val turnProgress: Float? get() = turn?.progress

  /// Last position passed to [configure].
  private var externalIndex = -1
  private var images: List<Image> = emptyList()
  /**
   * Only 1 and 2 are special-cased: 1 mirrors the horizontal axis, and 2 makes y the turning axis;
   * any other value turns along plain x.
   */
  private var orientation = 0
  /**
   * Filled behind every frame, baked into decoded frames, and used to choose the colour of the
   * error text.
   */
  private var paper = Color.BLACK
  /**
   * Decoded bitmaps keyed by page index, each sized from the view dimensions at decode time.
   */
  private val frames = mutableMapOf<Int, Bitmap>()
  /**
   * Indices whose decode returned null; requestFrames skips them until a tap on that page,
   * invalidateFrames or release clears them.
   */
  private val failed = mutableSetOf<Int>()
  /**
   * At most one decode runs at a time; requestFrames returns early while this job is active.
   */
  private var loader: Job? = null
  /**
   * Bumped whenever frames become stale; a decode compares it with the token it captured at launch
   * and drops its result on a mismatch.
   */
  private var generation = 0
  private var scope: CoroutineScope? = null
  internal var pending: Request? = null
  private var turn: Turn? = null
  private var animator: ValueAnimator? = null
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Index i gives brightness .82 + .18·cos(πi/80), so index 0 leaves colours unchanged and index
   * 40 scales them to .82; drawSheet picks the index from the band angle in 0..π/2.
   */
  private val frontPaints = Array(41) { index -> Paint(paint).apply { val value = .82f + .18f * cos(PI.toFloat() * index / 80f); colorFilter = ColorMatrixColorFilter(floatArrayOf(value,0f,0f,0f,0f,0f,value,0f,0f,0f,0f,0f,value,0f,0f,0f,0f,0f,1f,0f)) } }
  /**
   * Index i gives value .86 + .14·sin(πi/80); each channel becomes .22·value·c plus a fixed
   * per-channel offset times value, which squeezes the image into a narrow bright range (193 to
   * 249 on red at value 1).
   */
  private val backPaints = Array(41) { index -> Paint(paint).apply { val value = .86f + .14f * sin(PI.toFloat() * index / 80f); colorFilter = ColorMatrixColorFilter(floatArrayOf(value*.22f,0f,0f,0f,193f*value,0f,value*.22f,0f,0f,191f*value,0f,0f,value*.22f,0f,186f*value,0f,0f,0f,1f,0f)) } }
  /**
   * path, matrix, src and dst are reused by every draw pass instead of being allocated inside
   * onDraw.
   */
  private val path = Path()
  private val viewport = RectF()
  private val matrix = Matrix()
  private val src = FloatArray(8)
  private val dst = FloatArray(8)
  private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(event: MotionEvent) = true
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
      // Within a gesture that already pinched, dragged or long-pressed, a tap does nothing.
      if (multiTouch || dragging || longPressed) return true
      // Tapping a page that failed clears its failure so requestFrames tries to decode it again.
      if (currentIndex in failed) {
        failed.remove(currentIndex)
        requestFrames()
      }
      // A tap in the middle third drops any queued request; onTap then gets the fraction, for
      // example x 540 on width 1080 gives 0.5.
      if (event.x / width.coerceAtLeast(1) in (1f / 3f)..(2f / 3f)) pending = null
      performClick(); onTap(event.x / width.coerceAtLeast(1)); return true
    }
    override fun onLongPress(event: MotionEvent) {
      // Acts only on a page that is already displayed, with no turn running and no drag in
      // progress.
      if (multiTouch || dragging || turn != null || frames[currentIndex] == null) return
      longPressed = true
      pending = null
      onInteraction()
      performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
      onLongPressPosition?.invoke(currentIndex, event.x / width) ?: this@CurlPageView.onLongPress(currentIndex)
    }
    override fun onDoubleTap(event: MotionEvent): Boolean {
      if (turn != null || multiTouch) return true
      pending = null; onInteraction()
      val from = zoom
      // Toggles between 1 and 2.5; every animation frame clamps the pan so it stays valid at the
      // intermediate zoom.
      val to = if (zoom > 1.01f) 1f else 2.5f
      zoomAnimator?.cancel()
      zoomAnimator = ValueAnimator.ofFloat(from, to).apply { duration = 300; interpolator = PathInterpolator(.42f,0f,.58f,1f); addUpdateListener { zoom = it.animatedValue as Float; clampPan(); invalidate() }; start() }
      return true
    }
  })
  private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    // cancelTurn also clears pending, so starting a pinch abandons any queued page request.
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean { zoomAnimator?.cancel(); cancelTurn(); onInteraction(); return true }
    override fun onScale(detector: ScaleGestureDetector): Boolean {
      // For example, zoom 4 with scaleFactor 1.5 would give 6 and is clamped to 5.
      zoom = (zoom * detector.scaleFactor).coerceIn(1f, 5f); clampPan(); invalidate(); return true
    }
  })
  private var zoomAnimator: ValueAnimator? = null
  var zoom = 1f
    private set
  private var panX = 0f
  private var panY = 0f
  private var previousX = 0f
  private var previousY = 0f
  /**
   * longPressed and multiTouch are reset on ACTION_DOWN and suppress taps, panning and turn drags
   * for the rest of that gesture.
   */
  private var longPressed = false
  private var multiTouch = false

  /// When set, long-press reports the page index and the horizontal touch
  /// fraction instead of calling [onLongPress].
  var onLongPressPosition: ((Int, Float) -> Unit)? = null
  /**
   * Set when a swipe could not start a turn, so later moves in the same gesture do not try again.
   */
  private var blockedGesture = false
  /**
   * The last jump value that configure turned into a request, so repeated configure calls carrying
   * the same jump do not request it again.
   */
  private var handledJump: Int? = null

  private var velocity: VelocityTracker? = null
  private var dragging = false
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  /**
   * These hold turning-axis and cross-axis coordinates from axis() and cross(); startProgress is
   * the turn progress at the moment the drag took over, so the drag continues from there.
   */
  private var downAxis = 0f
  private var downCross = 0f
  private var startProgress = 0f

  /// Number of decoded frames currently retained; 0 after release.
  val cachedFrameCount get() = frames.size

  /// Total pixels of the frames counted by [cachedFrameCount].
  val cachedPixelCount: Int get() = frames.values.sumOf { it.width * it.height }

  /**
   * A change of list, direction or background resets everything: the turn, the frames, the
   * failures and the zoom. A changed ordinal moves the page at once without animation. A non-null
   * jump is applied once per distinct value, and null forgets it so the same jump can be requested
   * again later.
   */
  fun configure(value: List<Image>, ordinal: Int, direction: Int, background: Int, jump: Int?, animated: Boolean) {
    val reset = images != value || orientation != direction || paper != background
    if (reset) {
      cancelTurn(); handledJump = null
      images = value; orientation = direction; paper = background
      invalidateFrames()
      resetZoom()
    }
    if (externalIndex != ordinal || reset) {
      externalIndex = ordinal
      // When the caller echoes back an index this view already reached, for example one reported
      // through onProgress, currentIndex already matches and the view state is kept.
      if (currentIndex != ordinal || reset) {
        cancelTurn()
        // For example, ordinal 12 with 10 images gives 9, and an empty list gives 0.
        currentIndex = ordinal.coerceIn(0, images.indices.last.coerceAtLeast(0))
        resetZoom()
      }
    }
    if (jump == null) handledJump = null
    else if (handledJump != jump) { handledJump = jump; requestTurn(jump, animated) }
    requestFrames(); invalidate()
  }

  /**
   * While a turn is running, the same target makes that turn complete, and a different target is
   * queued while the running turn rolls back; settleFinish then starts the queued request from the
   * unchanged page. With no turn running, the request is queued and starts once its frame is
   * decoded.
   */
  fun requestTurn(target: Int, animated: Boolean = true) {
    if (target !in images.indices) return
    // Every turn begins at zoom 1 with no pan.
    resetZoom()
    turn?.let {
      if (target == it.to) { it.request = Request(target, animated); settle(true, animated) }
      else { pending = Request(target, animated); settle(false, animated) }
      return
    }
    if (target == currentIndex) { onRequestFinished(target); return }
    if (target in failed) { onError(errorText); onRequestFinished(target); return }
    pending = Request(target, animated)
    requestFrames()
    startPending()
  }

  /**
   * Runs after each decode and each settled turn. It waits while a turn is running or while the
   * target has not been decoded yet. If the current page failed, it jumps straight to the target
   * without animating; if the current page is still loading, it waits.
   */
  internal fun startPending() {
    val request = pending ?: return
    // A request queued behind a turn for a page known to fail is reported once the turn ends.
    if (turn == null && request.target in failed) { pending = null; onError(errorText); onRequestFinished(request.target); return }
    if (turn != null || frames[request.target] == null) return
    if (frames[currentIndex] == null) {
      if (currentIndex !in failed) return
      pending = null
      currentIndex = request.target
      onProgress(currentIndex)
      onRequestFinished(currentIndex)
      pruneFrames()
      requestFrames()
      invalidate()
      return
    }
    pending = null
    // Keeping the request on the turn lets onSizeChanged recreate it, and lets settleFinish know
    // it was fulfilled.
    turn = Turn(currentIndex, request.target, request = request)
    settle(true, request.animated)
  }

  /**
   * The turn and any queued request are dropped without calling onRequestFinished, and the page
   * stays at currentIndex.
   */
  fun cancelTurn() { stopAnimator(); turn = null; pending = null; dragging = false; invalidate() }

  /**
   * Listeners are removed before cancel because ValueAnimator.cancel also calls onAnimationEnd,
   * which would otherwise run settleFinish.
   */
  private fun stopAnimator() {
    animator?.let {
      it.removeAllListeners(); it.removeAllUpdateListeners(); it.cancel()
    }
    animator = null
  }

  /**
   * Duration is 180 ms plus 200 ms times the distance left to travel; for example, going from
   * progress .4 to 1 takes 300 ms. It finishes at once when animation is off, when animators are
   * disabled system-wide, or when progress is already within .001 of the target.
   */
  private fun settle(complete: Boolean, animated: Boolean = true) {
    val active = turn ?: return
    // A turn that rolls back no longer fulfils its request.
    if (!complete) active.request = null
    stopAnimator()
    val target = if (complete) 1f else 0f
    if (!animated || !ValueAnimator.areAnimatorsEnabled() || abs(active.progress - target) < .001f) {
      settleFinish(active, complete); return
    }
    animator = ValueAnimator.ofFloat(active.progress, target).apply {
      duration = (180 + 200 * abs(active.progress - target)).toLong()
      interpolator = PathInterpolator(.42f, 0f, .58f, 1f)
      addUpdateListener { active.progress = it.animatedValue as Float; invalidate() }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) { animator = null; settleFinish(active, complete) }
      })
      start()
    }
  }

  /**
   * The identity check ignores a finish from a turn that has since been cancelled or replaced.
   * After a completed turn, the index is committed and reported; then frames are pruned, the new
   * neighbours are requested, and any queued request starts.
   */
  private fun settleFinish(active: Turn, complete: Boolean) {
    if (turn !== active) return
    turn = null
    if (complete) { currentIndex = active.to; onProgress(currentIndex); onRequestFinished(currentIndex) }
    pruneFrames()
    requestFrames()
    invalidate()
    startPending()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Main.immediate keeps the loader body on the main thread after withContext returns, so frames
    // and failed are only touched from that thread.
    scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    context.applicationContext.registerComponentCallbacks(this)
    requestFrames()
  }

  override fun onDetachedFromWindow() {
    context.applicationContext.unregisterComponentCallbacks(this)
    release()
    super.onDetachedFromWindow()
  }

  /// Cancels decoding and drops every frame retained by this view.
  fun release() {
    cancelTurn()
    zoomAnimator?.cancel()
    velocity?.recycle()
    velocity = null
    scope?.cancel()
    scope = null
    loader = null
    generation++
    frames.clear()
    failed.clear()
  }

  /**
   * Frames are sized to the view, so all of them are discarded; a running turn or queued request
   * is re-queued as pending so it resumes once frames are decoded again, unless its target is the
   * current page or out of range.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Captured before cancelTurn, which clears both pending and turn.
    val recreatedRequest = pending ?: turn?.request
    viewport.set(0f, 0f, w.toFloat(), h.toFloat())
    cancelTurn(); resetZoom()
    invalidateFrames()
    pending = recreatedRequest?.takeIf { it.target in images.indices && it.target != currentIndex }
    requestFrames()
  }

  private fun invalidateFrames() {
    generation++
    loader?.cancel()
    loader = null
    frames.clear()
    failed.clear()
  }

  /**
   * Returns indices in decode-priority order: with a destination, only the current page and that
   * destination; otherwise current, next, then previous. For example, current 0 with 5 images
   * gives [0, 1].
   */
  private fun wanted(): List<Int> {
    val destination = pending?.target ?: turn?.to
    val values = if (destination != null) listOf(currentIndex, destination)
    else listOf(currentIndex, currentIndex + 1, currentIndex - 1)
    return values.filter { it in images.indices }.distinct()
  }

  internal fun pruneFrames() {
    val retained = wanted().toSet()
    frames.keys.retainAll(retained)
  }

  /**
   * Decodes the first wanted page that is neither cached nor failed; each result calls
   * requestFrames again, so this chain continues until every wanted page is decoded or failed. It
   * needs a laid-out size and an attached scope.
   */
  internal fun requestFrames() {
    if (width <= 0 || height <= 0 || scope == null || loader?.isActive == true) return
    pruneFrames()
    val index = wanted().firstOrNull { it !in frames && it !in failed } ?: return
    val image = images[index]
    val token = generation
    // Size and background are captured on the main thread so the IO block does not read view
    // state.
    val w = width
    val h = height
    val background = paper
    loader = scope?.launch {
      val bitmap = withContext(Dispatchers.IO) { decodeFrame(image.file, w, h, background) }
      // Throws when the scope is cancelled, so nothing is stored after release.
      ensureActive()
      // On a stale generation the loader field is left as it is, because it may already refer to a
      // newer job.
      if (token != generation) return@launch
      loader = null
      if (bitmap == null) {
        failed += index
        // A failed decode of the queued target ends that request with an error.
        if (pending?.target == index) { pending = null; onError(errorText); onRequestFinished(index) }
      } else frames[index] = bitmap
      // startPending runs only after the frame has been stored, and the final requestFrames moves
      // on to the next wanted page.
      pruneFrames(); invalidate(); startPending(); requestFrames()
    }
  }

  /**
   * Reads the bounds first, subsamples, then applies the EXIF orientation and letterboxes the
   * image centred on a background-filled frame. Any exception or out-of-memory error returns null,
   * which the caller records as a failure.
   */
  internal fun decodeFrame(file: File, w: Int, h: Int, background: Int): Bitmap? = try {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
      val exifRotation = runCatching { ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
      // EXIF values 5 to 8 (transpose, rotate 90, transverse, rotate 270) swap width and height.
      val rotated = exifRotation in 5..8
      val displayWidth = if (rotated) bounds.outHeight else bounds.outWidth
      val displayHeight = if (rotated) bounds.outWidth else bounds.outHeight
      // Frames are never larger than the view and are capped in edge length
      // and pixel count to protect memory.
      val displayArea = w.toFloat() * h.toFloat()
      // For a 1080×2400 view, 2560/2400 is about 1.07 and sqrt(2.1M/2.59M) is about 0.90, so the
      // cap is 0.90 and the frame is 972×2160.
      val scaleCap = minOf(1f, 2560f / max(w, h), sqrt(2_100_000f / displayArea))
      val frameWidth = (w * scaleCap).roundToInt().coerceAtLeast(1)
      val frameHeight = (h * scaleCap).roundToInt().coerceAtLeast(1)
      val fit = minOf(frameWidth.toFloat() / displayWidth, frameHeight.toFloat() / displayHeight)
      val targetWidth = (bounds.outWidth * fit).coerceAtLeast(1f)
      val targetHeight = (bounds.outHeight * fit).coerceAtLeast(1f)
      var sample = 1
      // Picks the largest power of two that still leaves the decoded image at least as large as
      // the target. For a 4000×6000 photo in that 972×2160 frame, fit is .243 and the target is
      // 972×1458: sample 4 gives 1000×1500, while 8 would be too small.
      while (bounds.outWidth / (sample * 2) >= targetWidth && bounds.outHeight / (sample * 2) >= targetHeight) sample *= 2
      val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
        inSampleSize = sample
        inPreferredConfig = Bitmap.Config.ARGB_8888
      })
      if (decoded == null) null else try {
        // The transpose and transverse entries are raw 3×3 matrices that map (x, y) to (y, x) and
        // to (−y, −x).
        val rotationMatrix = Matrix().apply {
          when (exifRotation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> setValues(floatArrayOf(0f,1f,0f,1f,0f,0f,0f,0f,1f))
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> setValues(floatArrayOf(0f,-1f,0f,-1f,0f,0f,0f,0f,1f))
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
          }
        }
        // Rotation can move the image into negative coordinates; for example, rotating a 1000×1500
        // bitmap by 90° puts x in −1500..0. mapRect finds those bounds, and the image is then
        // shifted back to the origin, scaled to fit and centred.
        val rotatedBounds = RectF(0f, 0f, decoded.width.toFloat(), decoded.height.toFloat())
        rotationMatrix.mapRect(rotatedBounds)
        val contain = minOf(frameWidth / rotatedBounds.width(), frameHeight / rotatedBounds.height())
        rotationMatrix.postTranslate(-rotatedBounds.left, -rotatedBounds.top)
        rotationMatrix.postScale(contain, contain)
        rotationMatrix.postTranslate(
          (frameWidth - rotatedBounds.width() * contain) / 2f,
          (frameHeight - rotatedBounds.height() * contain) / 2f,
        )
        Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888).also { frame ->
          Canvas(frame).run {
            drawColor(background)
            drawBitmap(decoded, rotationMatrix, Paint(Paint.FILTER_BITMAP_FLAG))
          }
        }
      } finally { decoded.recycle() }
    }
  } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null }

  /**
   * With no turn running, the current frame is drawn scaled about the view centre and then shifted
   * by the pan. In single-page mode, a forward turn curls the from page away over the destination.
   * A backward turn curls the previous page back over the current one with reversed progress, so
   * at progress 1 that page lies flat.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    canvas.drawColor(paper)
    val active = turn
    if (active == null) {
      frames[currentIndex]?.let {
        canvas.save()
        canvas.translate(panX, panY)
        canvas.scale(zoom, zoom, width / 2f, height / 2f)
        canvas.drawBitmap(it, null, viewport, paint)
        canvas.restore()
      }
    } else if (dual) drawSpreadTurn(canvas, active)
    else {
      frames[if (active.forward) active.to else active.from]?.let { canvas.drawBitmap(it, null, viewport, paint) }
      frames[if (active.forward) active.from else active.to]?.let {
        drawSheet(canvas, it, if (active.forward) active.progress else 1f - active.progress, active.corner)
      }
    }
    // The overlay appears when the current frame is missing or a request is waiting with no turn
    // running; the spinner rotates once per second and keeps scheduling redraws.
    if (frames[currentIndex] == null || (pending != null && active == null)) {
      if (currentIndex in failed) {
        shadowPaint.shader = null
        shadowPaint.color = if (paper == Color.WHITE) Color.DKGRAY else Color.LTGRAY
        shadowPaint.textSize = 14 * resources.displayMetrics.scaledDensity
        shadowPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(errorText, width / 2f, height / 2f, shadowPaint)
      } else {
        shadowPaint.shader = null
        shadowPaint.color = Color.GRAY
        shadowPaint.style = Paint.Style.STROKE
        shadowPaint.strokeWidth = 2 * resources.displayMetrics.density
        val radius = 12 * resources.displayMetrics.density
        canvas.drawArc(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius, (SystemClock.uptimeMillis() % 1000) * .36f, 230f, false, shadowPaint)
        shadowPaint.style = Paint.Style.FILL
        postInvalidateOnAnimation()
      }
    }
  }

  /**
   * Each base half shows the front page on the side where the sheet starts and the back page on
   * the other side. The sheet is hinged at the centre, and its outer edge sits at half +
   * cos(progress·π)·half: at progress .25 that is about 1.71·half for left-to-right. Before
   * halfway it shows the front's lifting half, and after that the back's landing half. The outer
   * edge is shortened by up to 5.5% of the height.
   */
  private fun drawSpreadTurn(canvas: Canvas, active: Turn) {
    val front = frames[if (active.forward) active.from else active.to] ?: return
    val back = frames[if (active.forward) active.to else active.from] ?: return
    val progress = if (active.forward) active.progress else 1f - active.progress
    val rightToLeft = orientation == 1
    val half = width / 2f

    drawSpreadTurnBase(canvas, half, front, !rightToLeft)
    drawSpreadTurnBase(canvas, half, back, rightToLeft)

    val firstHalf = progress < .5f
    val source = if (firstHalf) front else back
    val angle = progress * PI.toFloat()
    val fold = sin(angle)
    val projected = cos(angle) * half * if (rightToLeft) -1f else 1f
    val lift = fold * height * .055f
    val outer = half + projected
    val sheetLeft = min(half, outer)
    val sheetRight = max(half, outer)
    // Around progress .5 the sheet is edge-on and is not drawn.
    if (sheetRight - sheetLeft < .5f) return

    val sourceFromLeft = if (firstHalf) rightToLeft else !rightToLeft
    val sourceLeft = if (sourceFromLeft) 0f else source.width / 2f
    val sourceEdge = sourceLeft + source.width / 2f
    // The corner order keeps the source's spine-side edge on the hinge, so the half-page is never
    // mirrored.
    val innerFirst = outer > half
    val from = floatArrayOf(
      sourceLeft, 0f,
      sourceEdge, 0f,
      sourceEdge, source.height.toFloat(),
      sourceLeft, source.height.toFloat(),
    )
    val to = if (innerFirst) floatArrayOf(
      half, 0f,
      outer, lift,
      outer, height - lift,
      half, height.toFloat(),
    ) else floatArrayOf(
      outer, lift,
      half, 0f,
      half, height.toFloat(),
      outer, height - lift,
    )
    matrix.reset()
    matrix.setPolyToPoly(from, 0, to, 0, 4)

    path.reset()
    path.moveTo(to[0], to[1])
    for (index in 1 until 4) path.lineTo(to[index * 2], to[index * 2 + 1])
    path.close()

    canvas.save()
    canvas.clipPath(path)
    canvas.drawBitmap(source, matrix, paint)
    shadowPaint.shader = null
    // The sheet darkens with fold, up to alpha 80 when it stands upright.
    shadowPaint.color = Color.argb((fold * 80f).toInt(), 0, 0, 0)
    canvas.drawPath(path, shadowPaint)
    canvas.restore()

    // A 16-pixel gutter shadow straddles the hinge and strengthens as the sheet rises.
    shadowPaint.shader = LinearGradient(
      sheetLeft,
      0f,
      sheetRight,
      0f,
      Color.TRANSPARENT,
      Color.argb((fold * 110f).toInt(), 0, 0, 0),
      Shader.TileMode.CLAMP,
    )
    canvas.drawRect(half - 8f, 0f, half + 8f, height.toFloat(), shadowPaint)
    shadowPaint.shader = null
  }

  private fun drawSpreadTurnBase(canvas: Canvas, half: Float, bitmap: Bitmap, leftHalf: Boolean) {
    canvas.save()
    canvas.clipRect(if (leftHalf) 0f else half, 0f, if (leftHalf) half else width.toFloat(), height.toFloat())
    canvas.drawBitmap(bitmap, null, viewport, paint)
    canvas.restore()
  }

  /**
   * Converts a point from turn space to view space: mirrored horizontally for 1, with axes swapped
   * for 2.
   */
  private fun physical(p: CurlGeometry.Surface) = when (orientation) {
    1 -> CurlGeometry.Point(width - p.x, p.y)
    2 -> CurlGeometry.Point(p.y, p.x)
    else -> CurlGeometry.Point(p.x, p.y)
  }

  /// Converts a draw-space point into the corresponding bitmap coordinates for
  /// every supported orientation, including reversed horizontal scrolling.
  private fun sourcePixel(p: CurlGeometry.Point, bitmap: Bitmap) = when (orientation) {
    1 -> CurlGeometry.Point((width - p.x) * bitmap.width / width, p.y * bitmap.height / height)
    2 -> CurlGeometry.Point(p.y * bitmap.width / width, p.x * bitmap.height / height)
    else -> CurlGeometry.Point(p.x * bitmap.width / width, p.y * bitmap.height / height)
  }

  /**
   * Near 0 the sheet is drawn flat, and near 1 it has turned away and nothing is drawn. A shadow
   * gradient is cast from the curl edge outward across the whole view. Then each band from
   * geometry.bands() gets its own affine map, is clipped to its visible polygon, and is shaded by
   * its angle.
   */
  private fun drawSheet(canvas: Canvas, bitmap: Bitmap, progress: Float, corner: Float) {
    if (progress < .0001f) { canvas.drawBitmap(bitmap, null, viewport, paint); return }
    if (progress > .9999f) return
    val geometry = CurlGeometry(axisSize(), crossSize(), progress, corner)
    // Each band's quad extends twice the larger view dimension in both cross directions, so it
    // covers the page; the clip polygon limits what actually shows.
    val side = max(axisSize(), crossSize()) * 2f
    val edge = geometry.crease + geometry.radius * PI.toFloat() / 2f
    val shadowStart = physical(geometry.map(geometry.source(edge, 0f)))
    val surfaceEdge = geometry.map(geometry.source(edge, 0f))
    val shadowEnd = physical(surfaceEdge.copy(
      x = surfaceEdge.x + geometry.nx * geometry.radius * 1.15f,
      y = surfaceEdge.y + geometry.ny * geometry.radius * 1.15f,
    ))
    shadowPaint.shader = LinearGradient(shadowStart.x, shadowStart.y, shadowEnd.x, shadowEnd.y,
      intArrayOf(0x50000000, 0x20000000, 0), floatArrayOf(0f, .35f, 1f), Shader.TileMode.CLAMP)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), shadowPaint)
    shadowPaint.shader = null

    for (spec in geometry.bands()) {
      // Slightly enlarge every band to hide anti-alias seams between the
      // piecewise-affine cylindrical approximation.
      val seamInset = .8f / max(.1f, abs(cos(spec.angle)))
      val grow = spec.copy(start = spec.start - seamInset, end = spec.end + seamInset)
      val visible = geometry.polygon(grow)
      if (visible.size < 3 || spec.end - spec.start < .0001f) continue
      val sourceQuad = arrayOf(
        geometry.source(spec.start, -side), geometry.source(spec.end, -side),
        geometry.source(spec.end, side), geometry.source(spec.start, side),
      )
      val destinationQuad = sourceQuad.map(geometry::map)
      for (index in sourceQuad.indices) {
        val s = sourcePixel(sourceQuad[index], bitmap); val d = physical(destinationQuad[index])
        src[index * 2] = s.x; src[index * 2 + 1] = s.y; dst[index * 2] = d.x; dst[index * 2 + 1] = d.y
      }
      // A degenerate quad cannot be mapped, so that band is skipped.
      if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) continue
      // The clip polygon goes through the same source-to-view mapping as the bitmap, so the clip
      // and the image line up.
      val clip = FloatArray(visible.size * 2)
      visible.forEachIndexed { index, point ->
        val source = sourcePixel(point, bitmap); clip[index * 2] = source.x; clip[index * 2 + 1] = source.y
      }
      matrix.mapPoints(clip)
      path.rewind(); path.moveTo(clip[0], clip[1])
      for (index in 1 until visible.size) path.lineTo(clip[index * 2], clip[index * 2 + 1])
      path.close()
      val back = spec.angle > PI.toFloat() / 2f
      // For example, angle 3π/4 gives backPaints[20], with value about .96, and angle π/4 gives
      // frontPaints[20], with value about .95.
      val filter = if (back) backPaints[((spec.angle - PI.toFloat() / 2f) * 80f / PI.toFloat()).roundToInt().coerceIn(0, 40)]
      else frontPaints[(spec.angle * 80f / PI.toFloat()).roundToInt().coerceIn(0, 40)]
      canvas.save(); canvas.clipPath(path); canvas.drawBitmap(bitmap, matrix, filter); canvas.restore()
    }
  }

  private fun axisSize() = (if (orientation == 2) height else width).toFloat().coerceAtLeast(1f)
  private fun crossSize() = (if (orientation == 2) width else height).toFloat().coerceAtLeast(1f)

  /**
   * Orientation 1 measures from the right edge, so the same swipe-direction logic serves the
   * mirrored layout.
   */
  private fun axis(event: MotionEvent) = if (orientation == 2) event.y else if (orientation == 1) width - event.x else event.x
  private fun cross(event: MotionEvent) = if (orientation == 2) event.x else event.y

  override fun performClick(): Boolean { super.performClick(); return true }

  @Suppress("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (images.isEmpty()) return true
    if (event.actionMasked == MotionEvent.ACTION_DOWN) longPressed = false
    scaleDetector.onTouchEvent(event)
    tapDetector.onTouchEvent(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        parent?.requestDisallowInterceptTouchEvent(true)
        velocity?.recycle(); velocity = VelocityTracker.obtain(); velocity?.addMovement(event)
        downAxis = axis(event); downCross = cross(event); previousX = event.x; previousY = event.y; startProgress = turn?.progress ?: 0f; dragging = false; multiTouch = false; blockedGesture = false
      }
      MotionEvent.ACTION_MOVE -> {
        velocity?.addMovement(event)
        if (!longPressed && !multiTouch && !scaleDetector.isInProgress) if (zoom > 1.01f) {
          zoomAnimator?.cancel(); panX += event.x - previousX; panY += event.y - previousY; clampPan(); invalidate()
        } else {
        val current = axis(event)
        val delta = current - downAxis
        // A turn starts only once the movement along the turning axis exceeds the touch slop and
        // also exceeds the cross-axis movement; a negative delta means the next page, so in
        // orientation 0 a leftward swipe goes forward.
        if (!dragging && !blockedGesture && abs(delta) > slop && abs(delta) > abs(cross(event) - downCross)) {
          pending = null; onInteraction()
          if (turn == null) {
            val target = currentIndex + if (delta < 0) 1 else -1
            // A swipe only starts a turn when both pages are decoded; otherwise the rest of the
            // gesture cannot start one, and the missing pages are decoded for the next swipe.
            if (target in images.indices && frames[target] != null && frames[currentIndex] != null) {
              pending = null; turn = Turn(currentIndex, target); startProgress = 0f
            } else { blockedGesture = true; requestFrames() }
          } else { stopAnimator(); turn!!.request = null; startProgress = turn!!.progress - (current - downAxis) / axisSize() * if (turn!!.forward) -1f else 1f }
          dragging = turn != null
        }
        if (dragging) {
          turn?.let {
            // For example, a forward turn on width 1000 dragged 250 px left from startProgress 0
            // gets progress .25.
            it.progress = (startProgress + (current - downAxis) / axisSize() * if (it.forward) -1f else 1f).coerceIn(0f, 1f)
            // The starting cross position maps to between −.8 and .8 from the centre (a touch at
            // 75% of the height gives .4), and the cross movement since the touch began is added.
            it.corner = ((downCross / crossSize() - .5f) * 1.6f + (cross(event) - downCross) / crossSize()).coerceIn(-1f, 1f)
            invalidate()
          }
        }
        }
        previousX = event.x; previousY = event.y
      }
      MotionEvent.ACTION_UP -> {
        velocity?.addMovement(event)
        // Velocity is in pixels per second; the flick threshold is scaled by
        // the display density to match.
        velocity?.computeCurrentVelocity(1000)
        turn?.let { active ->
          if (!dragging) return@let
          val velocityAxis = if (orientation == 2) velocity?.yVelocity ?: 0f else velocity?.xVelocity ?: 0f
          // Positive when the flick points the way the turn is going; for example, a leftward
          // flick in orientation 0 on a forward turn.
          val towardNext = velocityAxis * (if (orientation == 1) -1 else 1) * if (active.forward) -1 else 1
          val velocityThreshold = 650 * resources.displayMetrics.density
          // A second finger always rolls the turn back. A flick against the turn above the
          // threshold (about 1788 px/s at density 2.75) cancels it, a flick with the turn
          // completes it once progress passes .025, and otherwise progress must pass .35.
          val complete = !multiTouch && when {
            towardNext < -velocityThreshold -> false
            towardNext > velocityThreshold && active.progress > .025f -> true
            else -> active.progress > .35f
          }
          settle(complete)
        }
        velocity?.recycle(); velocity = null; parent?.requestDisallowInterceptTouchEvent(false)
      }
      MotionEvent.ACTION_CANCEL -> { if (turn != null) settle(false); velocity?.recycle(); velocity = null; dragging = false; parent?.requestDisallowInterceptTouchEvent(false) }
      // A second finger rolls back any turn and ends dragging for the rest of the gesture.
      MotionEvent.ACTION_POINTER_DOWN -> { multiTouch = true; if (turn != null) settle(false); dragging = false }
    }
    return true
  }

  private fun resetZoom() { zoomAnimator?.cancel(); zoomAnimator = null; zoom = 1f; panX = 0f; panY = 0f }
  /**
   * Zoom is applied about the view centre, so at zoom 2 on width 1080 the pan stays within ±540
   * and the scaled page edges never come inside the view.
   */
  private fun clampPan() {
    panX = panX.coerceIn(-width * (zoom - 1f) / 2f, width * (zoom - 1f) / 2f)
    panY = panY.coerceIn(-height * (zoom - 1f) / 2f, height * (zoom - 1f) / 2f)
  }

  /**
   * Levels below TRIM_MEMORY_RUNNING_LOW are ignored; frames dropped here are decoded again only
   * on the next requestFrames call.
   */
  override fun onTrimMemory(level: Int) {
    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
      // Keep the currently visible source while allowing only an active turn's
      // target to survive memory pressure.
      val retained = setOfNotNull(currentIndex, turn?.to)
      frames.keys.retainAll(retained)
    }
  }

  /**
   * A low-memory callback is handled the same way as TRIM_MEMORY_RUNNING_LOW.
   */
  override fun onLowMemory() { onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) }
  /**
   * Configuration changes need no handling here; a resulting size change arrives through
   * onSizeChanged.
   */
  override fun onConfigurationChanged(newConfig: Configuration) = Unit

  /**
   * Passed to onError and drawn over a failed current page; it can be reassigned.
   */
  var errorText = "无法读取漫画页"
}
