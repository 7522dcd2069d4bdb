/*
 * Reading direction choices, each with a distinct integer code from 0 to 2.
 */
package com.tordelix.core

enum class ReadingOrientation(val code: Int) {
    LEFT_TO_RIGHT(0),
    RIGHT_TO_LEFT(1),
    TOP_TO_BOTTOM(2),
}
