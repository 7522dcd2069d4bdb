/*
 * Loads tordelix_unrar once; the synchronized extract lets only one thread extract at a time.
 */
package com.tordelix.libunrar

object NativeRar {
    init { System.loadLibrary("tordelix_unrar") }

    @Synchronized
    external fun extract(input: String, output: String, maxEntry: Long, maxExpanded: Long, sink: RarSink): String?
}
