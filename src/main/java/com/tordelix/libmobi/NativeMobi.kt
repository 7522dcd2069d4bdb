/*
 * Loads tordelix_mobi on first use and exposes native extraction, title and author lookups.
 */
package com.tordelix.libmobi

object NativeMobi {
    init { System.loadLibrary("tordelix_mobi") }
    external fun extract(path: String, outputDirectory: String): String
    external fun title(path: String): String
    external fun author(path: String): String
}
