/*
 * Reader background choices, each with a distinct integer code from 0 to 2.
 */
package com.tordelix.core

enum class ReaderBackground(val code: Int) {
    BLACK(0),
    WHITE(1),
    AUTO(2),
}
