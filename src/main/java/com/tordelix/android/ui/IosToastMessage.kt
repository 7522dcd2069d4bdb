/*
 * Immutable toast payload whose id lets a timer dismiss only its own message.
 */
package com.tordelix.android.ui

data class IosToastMessage(
    val id: Long,
    val text: String,
    val kind: ToastKind,
)
