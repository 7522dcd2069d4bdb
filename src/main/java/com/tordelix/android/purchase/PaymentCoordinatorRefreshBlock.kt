/*
 * Refreshes the cached order through api when the signed-in account owns it, otherwise calls
 * recover, and returns quietly if there is no account id.
 */
package com.tordelix.android.purchase

suspend fun PaymentCoordinator.refreshBlock(close: Boolean) {
    val account = accounts.state.value.account ?: return
    val owner = account.id ?: return
    val order = mutable.value.order
    if (order != null && order.owner == owner) accept(owner, api.refresh(owner, order.id, close))
    else recover()
}
