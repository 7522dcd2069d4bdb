/*
 * Lists the four toast kinds; show defaults to INFO.
 */
package com.tordelix.android.ui

enum class ToastKind {
    INFO,
    SUCCESS,
    ERROR,
    WARNING,
}
