package com.tordelix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility

val LocalPresentation = staticCompositionLocalOf<Presentation?> { null }

/** Keeps the last non-null value composed while it exits, until it is dismissed. */
@Composable
fun <T : Any> IosPresentation(value: T?, content: @Composable (T) -> Unit) {
    val retained = remember { mutableStateOf<T?>(value) }
    // Only non-null values are stored, so the last shown payload survives once value turns null.
    SideEffect { value?.let { retained.value = it } }
    val payload = value ?: retained.value
    // Clearing retained, only while value is null, drops the payload and stops composing content.
    if (payload != null) CompositionLocalProvider(
        LocalPresentation provides Presentation(value != null) { if (value == null) retained.value = null },
    ) { content(payload) }
}

fun Modifier.presentationSemantics(visible: Boolean): Modifier =
    (if (visible) this else clearAndSetSemantics { hideFromAccessibility() })
        .pointerInput(visible) {
            // Hidden content consumes every event in the Initial pass, before its children see it;
            // the key restarts this when visibility changes.
            if (!visible) awaitPointerEventScope {
                while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }

@Composable
fun rememberIosMotionAxis(initial: Float): IosMotionAxis {
    val scope = rememberCoroutineScope()
    // Initial is read only once; the axis stays bound to this composition's scope.
    return remember { IosMotionAxis(initial, scope) }
}
