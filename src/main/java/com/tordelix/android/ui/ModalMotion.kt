package com.tordelix.android.ui

private class ModalMotion(
    val axis: IosMotionAxis,
    val visible: Boolean,
    val dismiss: () -> Unit,
)
