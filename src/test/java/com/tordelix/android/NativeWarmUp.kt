package com.tordelix.android

import android.graphics.Bitmap
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.nio.ByteBuffer
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource

/**
 * Host part, not a test: makes the native runtime set up its JNI class references on the test
 * thread before the app starts threads of its own. When a graphics thread and a database thread
 * did it at once, the JVM aborted ("Class not found: java/nio/FloatBuffer").
 *
 * It also runs what Compose's UI dispatcher still holds from an earlier test. That dispatcher is
 * one per JVM and posts to the main looper only while no post of its waits there; Robolectric
 * drops the looper's messages between tests, so a post sent as a test ended (by a state change
 * from a worker thread) left it, and the snapshot changes it applies, stalled for every later test.
 */
class NativeWarmUp : ExternalResource() {
    override fun before() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        dispatcher.javaClass.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(dispatcher)
    }
}
