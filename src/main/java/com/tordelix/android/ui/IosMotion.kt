/*
 * Holds the shared animation timings and easing curves, plus helpers for content that must stay
 * composed while it animates out. IosPresentation keeps the last non-null value, so content still
 * draws after the caller sets it to null. It also provides, through LocalPresentation, a
 * Presentation built from whether the value is currently non-null and a callback that drops the
 * kept value. presentationSemantics hides a layer from accessibility and swallows its touches
 * whenever it is not visible.
 */
package com.tordelix.android.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.invisibleToUser

object IosMotion {
    const val duration = 300

    val easeOut: CubicBezierEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    val easeInOut: CubicBezierEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

    /**
     * Fixed 300 ms tween on the symmetric easeInOut curve.
     */
    fun <T> ease(): TweenSpec<T> = tween(durationMillis = duration, easing = easeInOut)

    fun <T> sheet(): SpringSpec<T> = spring(
        dampingRatio = 0.904f,
        stiffness = 240f
    )

    fun <T> cards(): SpringSpec<T> = spring(
        dampingRatio = 0.8f,
        stiffness = 247f
    )
}

val LocalPresentation = staticCompositionLocalOf<Presentation?> { null }

/** Keeps the last non-null value composed while it exits, until it is dismissed. */
@Composable
fun <T : Any> IosPresentation(value: T?, content: @Composable (T) -> Unit) {
    // Starts from the first value and has no keys, so later calls keep this state.
    val retained = remember { mutableStateOf<T?>(value) }
    // SideEffect writes only after a successful composition, and null never overwrites, so the
    // last shown value survives.
    SideEffect { value?.let { retained.value = it } }
    // Example: the value goes from A to null, and A keeps being drawn until the callback clears
    // the kept value.
    val payload = value ?: retained.value
    if (payload != null) CompositionLocalProvider(
        LocalPresentation provides Presentation(value != null) { if (value == null) retained.value = null },
    ) { content(payload) }
}

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.presentationSemantics(visible: Boolean): Modifier =
    (if (visible) this else clearAndSetSemantics { invisibleToUser() })
        .pointerInput(visible) {
            if (!visible) awaitPointerEventScope {
                // The Initial pass consumes every change before the children see it, so nothing
                // underneath reacts while hidden.
                while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }

@Composable
fun rememberIosMotionAxis(initial: Float): IosMotionAxis {
    // The scope is tied to this composition, and the axis is created once, so later changes to
    // initial are ignored.
    val scope = rememberCoroutineScope()
    return remember { IosMotionAxis(initial, scope) }
}
