/*
 * Lists three page-turn modes, each carrying a distinct integer code from 0 to 2.
 */
package com.tordelix.core

enum class PageMode(val code: Int) {
    CURL(0),
    SCROLL(1),
    SLIDE(2),
}
