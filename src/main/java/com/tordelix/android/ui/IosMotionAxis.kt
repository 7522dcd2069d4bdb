package com.tordelix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One scalar axis that follows a finger while dragging and then animates on.
 *
 * The value that begins an animation is exactly the value that was on screen when
 * dragging ended; snapTo preserves the handoff.
 */
class IosMotionAxis(initial: Float, private val scope: CoroutineScope) {
    private var job: Job? = null
    private val animation = Animatable(initial)
    private var finger: Float? by mutableStateOf(null)
    val position: Float get() = finger ?: animation.value

    fun beginDrag() {
        val current = position
        job?.cancel()
        finger = current
    }

    fun dragBy(delta: Float, min: Float = -Float.MAX_VALUE, max: Float = Float.MAX_VALUE) {
        // Builds on the on-screen value, so a drag can start mid-animation; the lower default is
        // -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float.
        finger = (position + delta).coerceIn(min, max)
    }

    fun settle(
        target: Float,
        spec: AnimationSpec<Float> = IosMotion.ease(),
        velocity: Float = 0f,
        onFinished: () -> Unit = {},
    ) {
        val current = position
        job?.cancel()
        // UNDISPATCHED runs the body immediately up to its first suspension instead of waiting for
        // a dispatch.
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Snap before clearing finger, so position never falls back to a stale animation
            // value.
            animation.snapTo(current)
            finger = null
            animation.animateTo(target, spec, velocity)
            // Skipped when a later beginDrag or settle cancels the animation.
            onFinished()
        }
    }
}
