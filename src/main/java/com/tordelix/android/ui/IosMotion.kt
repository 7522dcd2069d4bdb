package com.tordelix.android.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object IosMotion {
    /**
     * This is in milliseconds.
     */
    const val duration = 300

    val easeOut: CubicBezierEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    val easeInOut: CubicBezierEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

    fun <T> ease(): TweenSpec<T> = tween(durationMillis = duration, easing = easeInOut)

    /**
     * A damping ratio just under 1 allows only a slight overshoot.
     */
    fun <T> sheet(): SpringSpec<T> = spring(
        dampingRatio = 0.904f,
        stiffness = 240f
    )

    /**
     * Lower damping than sheet, so cards bounce more visibly.
     */
    fun <T> cards(): SpringSpec<T> = spring(
        dampingRatio = 0.8f,
        stiffness = 247f
    )
}
