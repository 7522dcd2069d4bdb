/*
 * Turns accountSheetLogin into a () -> Unit object, usable as a Compose event handler. Each
 * captured State or MutableState is forwarded as the holder itself, so values are read when invoke
 * runs, not when the object is built.
 */
package com.tordelix.android.ui.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class AccountLoginCallback2(
    private val model: AccountViewModel,
    private val form: State<AccountFormState>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val registering: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val password: MutableState<String>,
    private val registerConfirm: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        accountSheetLogin(model, form, focus, keyboard, registering, phone, password, registerConfirm)
    }
}
