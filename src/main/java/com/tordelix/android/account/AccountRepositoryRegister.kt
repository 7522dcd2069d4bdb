/*
 * Registers by phone and password, persists the result, and publishes a connected account state.
 */
package com.tordelix.android.account

internal suspend fun AccountRepository.registerBlock(phone: String, password: String) {
    val result = api.register(phone, password)
    persist(result)
    initialized = true
    mutable.value = AccountState(account = result.account, connection = AccountConnection.CONNECTED)
}
