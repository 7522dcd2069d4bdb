/*
 * Runs one purchase for the signed-in owner: it re-checks the catalog, refuses active members,
 * accepts a pending or newly created order, and launches the SDK only when that order matches the
 * expected product.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountError
import java.util.UUID
import kotlinx.coroutines.flow.update

internal suspend fun PaymentCoordinator.payBlock(
    expected: MembershipProduct,
    sdk: suspend (AlipayCheckout) -> String,
) {
    val owner = accounts.state.value.account?.id
        ?: throw AccountError("SESSION_EXPIRED", "请先登录再购买会员")
    val catalog = fetchCatalog()
    if (!catalog.enabled) throw AccountError("PAYMENT_UNAVAILABLE", "支付宝支付暂未开放，请稍后再试")
    val product = catalog.products.singleOrNull { it.id == expected.id }
    if (product == null || product != expected) {
        mutable.update { it.copy(message = "价格或商品信息已更新，请确认后重新付款。") }
        return
    }
    if (purchase.refresh().active) {
        throw AccountError("ALREADY_MEMBER", "当前账号已是会员，无需重复购买")
    }
    val pending = api.pending(owner).firstOrNull()
    if (pending != null) {
        accept(owner, pending)
        mutable.update { it.copy(message = "已有待确认订单，请查询或继续原订单。") }
        return
    }
    // The attempt is stored per owner before creating the order, so a retry reuses its key and
    // product.
    val attempt = store.read(owner) ?: PaymentAttempt(UUID.randomUUID().toString(), product)
        .also { store.write(owner, it) }
    val created = try {
        api.create(owner, attempt.product, attempt.key)
    } catch (error: AccountError) {
        // Only CATALOG_CHANGED drops the stored attempt; other errors keep it for the next try.
        if (error.code == "CATALOG_CHANGED") store.clear(owner)
        throw error
    }
    accept(owner, created)
    // A reused attempt may hold an older product, so a mismatching order is accepted but not paid.
    if (attempt.product.catalogVersion != expected.catalogVersion || created.productId != expected.id ||
        created.amount != expected.priceMinor
    ) {
        mutable.update { it.copy(message = "已找回上次订单，请核对原订单金额后继续付款。") }
        return
    }
    launch(owner, created, sdk)
}
