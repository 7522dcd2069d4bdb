/*
 * Bundles a modal's motion axis, visibility flag and dismiss callback.
 */
package com.tordelix.android.ui

internal class ModalMotion(
    val axis: IosMotionAxis,
    val visible: Boolean,
    val dismiss: () -> Unit,
)
