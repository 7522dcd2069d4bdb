/*
 * Resumes the signed-in account's pending cached order, storing the server-resumed order through
 * accept before launch starts checkout with it.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountError

suspend fun PaymentCoordinator.resumeBlock(checkout: suspend (AlipayCheckout) -> String) {
    val account = accounts.state.value.account ?: return
    val owner = account.id ?: return
    val original = mutable.value.order ?: return
    if (original.owner != owner || !original.pending) return
    // Membership is refreshed first, so an already active member fails before any resume request
    // reaches the server.
    val membership = purchase.refresh()
    if (membership.active) throw AccountError("ALREADY_MEMBER", "当前账号已是会员，请查询原订单或联系客服")
    val order = api.resume(owner, original.id)
    accept(owner, order)
    launch(owner, order, checkout)
}
