/*
 * Keeps a payment attempt per owner string, read, written and cleared by that owner.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountError
import org.json.JSONException

interface PaymentAttemptStore {
    /**
     * Only write also declares JSONException.
     */
    @Throws(AccountError::class)
    fun read(owner: String): PaymentAttempt?

    @Throws(AccountError::class, JSONException::class)
    fun write(owner: String, attempt: PaymentAttempt)

    @Throws(AccountError::class)
    fun clear(owner: String)
}
