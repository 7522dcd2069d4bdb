/*
 * Validates login, registration and password-change input, then runs the matching repository call
 * in viewModelScope while publishing one AccountFormState that holds either a busy flag or a
 * message. Each public action returns early while busy, and submit checks again before setting
 * busy, so a new call is not started while one is in flight. On success the form resets to its
 * default state. An AccountError shows its own message, other exceptions show a fixed text, and
 * cancellation is rethrown.
 */
package com.tordelix.android.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordelix.android.account.AccountError
import com.tordelix.android.account.AccountRepository
import com.tordelix.android.account.AccountState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Drives the account screen forms. */
class AccountViewModel(private val accounts: AccountRepository) : ViewModel() {
    val account: StateFlow<AccountState> = accounts.state
    val configured: Boolean = accounts.configured

    private val mutable = MutableStateFlow(AccountFormState())
    val form: StateFlow<AccountFormState> = mutable

    fun login(phone: String, password: String) {
        if (mutable.value.busy) return
        // The pattern takes an optional +86, then 11 digits starting with 1 and a second digit
        // from 3 to 9, so "+8613812345678" passes; only the phone is trimmed.
        if (!phone.trim().matches(Regex("""(?:\+86)?1[3-9][0-9]{9}"""))) {
            mutable.value = AccountFormState(message = "请输入正确的中国大陆手机号")
            return
        }
        // Login only checks that the password is non-empty and within 128 code points and 512
        // UTF-8 bytes, with no minimum length as register uses.
        if (password.isEmpty() || password.codePointCount(0, password.length) > 128 ||
            password.toByteArray(Charsets.UTF_8).size > 512
        ) {
            mutable.value = AccountFormState(message = "请输入有效的密码")
            return
        }
        submit { accounts.login(phone.trim(), password) }
    }

    fun register(phone: String, password: String, confirm: String) {
        if (mutable.value.busy) return
        if (!phone.trim().matches(Regex("""(?:\+86)?1[3-9][0-9]{9}"""))) {
            mutable.value = AccountFormState(message = "请输入正确的中国大陆手机号")
            return
        }
        // A mismatch is checked before length, so it is reported even when both entries are too
        // short.
        if (password != confirm) { mutable.value = AccountFormState(message = "两次输入的密码不一致"); return }
        if (password.codePointCount(0, password.length) !in 8..128 ||
            password.toByteArray(Charsets.UTF_8).size > 512
        ) { mutable.value = AccountFormState(message = "密码需为 8–128 个字符"); return }
        submit { accounts.register(phone.trim(), password) }
    }

    /**
     * There are no local checks; submit drops the call while busy.
     */
    fun refresh() = submit { accounts.refreshAccount() }

    fun password(current: String, next: String, confirm: String) {
        if (mutable.value.busy) return
        if (current.isEmpty()) { mutable.value = AccountFormState(message = "请输入当前密码"); return }
        if (next != confirm) { mutable.value = AccountFormState(message = "两次输入的新密码不一致"); return }
        if (next.codePointCount(0, next.length) !in 8..128 ||
            next.toByteArray(Charsets.UTF_8).size > 512
        ) { mutable.value = AccountFormState(message = "新密码需为 8–128 个字符"); return }
        submit { accounts.changePassword(current, next) }
    }

    /**
     * Does nothing while busy, so the result of a running action is not overwritten.
     */
    fun clearError() { if (!mutable.value.busy) mutable.value = AccountFormState() }

    private fun submit(action: suspend () -> Unit) {
        if (mutable.value.busy) return
        // Busy is set before the launch, so a second call made before the coroutine starts is
        // turned away.
        mutable.value = AccountFormState(busy = true)
        viewModelScope.launch {
            try { action(); mutable.value = AccountFormState() }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (error: AccountError) {
                mutable.value = AccountFormState(message = error.message)
            } catch (e: Exception) {
                mutable.value = AccountFormState(message = "操作失败，请稍后重试")
            }
        }
    }
}
