package com.tordelix.android

import android.graphics.Bitmap
import java.nio.ByteBuffer
import org.junit.rules.ExternalResource

/**
 * Host part, not a test: makes the native runtime set up its JNI class references on the test
 * thread before the app starts threads of its own. When a graphics thread and a database thread
 * did it at once, the JVM aborted ("Class not found: java/nio/FloatBuffer").
 */
class NativeWarmUp : ExternalResource() {
    override fun before() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    }
}
