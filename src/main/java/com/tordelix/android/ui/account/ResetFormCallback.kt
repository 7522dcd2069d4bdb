/*
 * Wraps accountSheetResetForm as a () -> Unit object for Compose event parameters. Invoking it
 * forwards the model, the focus and keyboard handles, and the MutableState holders for changing,
 * registering and five text fields.
 */
package com.tordelix.android.ui.account

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ResetFormCallback(
    private val model: AccountViewModel,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val changing: MutableState<Boolean>,
    private val registering: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val current: MutableState<String>,
    private val next: MutableState<String>,
    private val confirm: MutableState<String>,
    private val registerConfirm: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Holders are passed rather than their values, so any writes reach the caller's live
        // state.
        accountSheetResetForm(model, focus, keyboard, changing, registering, password, current, next, confirm, registerConfirm)
    }
}
