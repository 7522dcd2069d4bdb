/*
 * Holds one app-wide toast as a StateFlow. show replaces the current message with a new sequence
 * id and, unless persistent, starts a main-thread timer that later dismisses it by that id.
 * dismiss with an id clears only if that message is still current, so a stale timer cannot hide a
 * newer toast. A separate list of weakly held views, one per owner by identity, tracks anchors.
 * Every mutator is synchronized on the object.
 */
package com.tordelix.android.ui

import android.view.View
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object ToastManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow<IosToastMessage?>(null)
    val message: StateFlow<IosToastMessage?> = mutable.asStateFlow()

    internal data class Anchor(
        val owner: Any,
        val view: WeakReference<View>,
    )

    private val mutableAnchors = MutableStateFlow<List<Anchor>>(emptyList())
    internal val anchors: StateFlow<List<Anchor>> = mutableAnchors.asStateFlow()
    private var timer: Job? = null
    private var sequence = 0L

    @Synchronized
    internal fun attach(owner: Any, view: View) {
        // Replaces this owner's anchor and drops anchors whose view has been collected.
        mutableAnchors.value = mutableAnchors.value
            .filter { it.owner !== owner && it.view.get() != null }
            .plus(Anchor(owner, WeakReference(view)))
    }

    @Synchronized
    internal fun detach(owner: Any) {
        // Removes by owner identity and also prunes anchors whose view has been collected.
        mutableAnchors.value = mutableAnchors.value
            .filter { it.owner !== owner && it.view.get() != null }
    }

    @Synchronized
    fun show(text: String, kind: ToastKind = ToastKind.INFO, durationMs: Long = 2_000, persistent: Boolean = false) {
        // Stops the previous timer so it cannot fire after its toast has been replaced.
        timer?.cancel()
        val message = IosToastMessage(++sequence, text, kind)
        mutable.value = message
        if (!persistent) timer = scope.launch {
            delay(durationMs)
            dismiss(message.id)
        }
    }

    @Synchronized
    fun dismiss(id: Long? = null) {
        // With current id 3, a call of dismiss(2) returns here, while a null id always clears.
        if (id != null && mutable.value?.id != id) return
        timer?.cancel()
        timer = null
        mutable.value = null
    }
}
