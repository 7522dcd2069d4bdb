/*
 * Maps the membership and payment endpoints of AccountHttpApi onto PaymentApi and checks every
 * JSON reply before it becomes a domain object. catalog is fetched without a session, while
 * pending, create and the order actions run inside accounts.withSession(owner) and pass its token
 * to membershipRequest. Every order reply goes through parse, which ties the order to the owner
 * that asked for it, so a reply for another account fails require instead of being returned.
 */
package com.tordelix.android.purchase

import com.tordelix.android.BuildConfig
import com.tordelix.android.account.AccountError
import com.tordelix.android.account.AccountHttpApi
import com.tordelix.android.account.AccountRepository

import org.json.JSONArray
import org.json.JSONObject

class PaymentHttpApi internal constructor(private val api: AccountHttpApi, private val accounts: AccountRepository) : PaymentApi {
    override suspend fun catalog(): PaymentCatalog {
        val json = api.membershipRequest("/v1/membership/products")
        // The returned value is ignored, so this check can only stop the catalog by throwing, and
        // it does so before any product is read.
        PaymentEnvironmentPolicy.validate(json.optString("paymentEnvironment"), BuildConfig.ALIPAY_SANDBOX_ONLY, BuildConfig.DEBUG)
        // A currency or fulfillment other than CNY and ALIPAY is thrown as an AccountError with
        // code PAYMENT_UNAVAILABLE, while the structural checks below fail through require.
        if (json.getString("currency") != "CNY" || json.getString("fulfillment") != "ALIPAY") throw AccountError("PAYMENT_UNAVAILABLE", "支付宝支付暂未开放，请稍后再试")
        val rows = json.getJSONArray("products")
        val products = (0 until rows.length()).map {
            val item = rows.getJSONObject(it)
            // For example, price 1999 with original 2999 passes, but an original of 1500 fails
            // because it must lie in price..100_000_000.
            val price = item.getLong("priceMinor")
            val original = item.getLong("originalPriceMinor")
            // Only a single lifetime product with sane prices is accepted.
            require(item.getString("id") == "lifetime" &&
                item.getBoolean("isLifetime") &&
                item.getLong("days") == 0L &&
                price in 1..100_000_000 &&
                original in price..100_000_000)
            // catalogVersion comes from the top-level reply and is copied onto each product, so
            // create can send it back.
            MembershipProduct(item.getString("id"), item.getString("name"), price, "CNY", json.getString("catalogVersion"),
                original, item.getString("promotionLabel"), item.getString("description"))
        }
        // An empty products array gets through the map and fails here, as do two valid lifetime
        // rows.
        require(products.size == 1)
        val channels = json.getJSONArray("channels")
        // A missing ALIPAY channel is not an error: the catalog is still returned, with the
        // supported flag false.
        val supported = (0 until channels.length()).any { channels.getString(it) == "ALIPAY" }
        return PaymentCatalog(products, supported)
    }

    override suspend fun pending(owner: String): List<PaymentOrder> = accounts.withSession(owner) { token ->
        val rows = api.membershipRequest("/v1/payment/orders", token).getJSONArray("orders")
        (0 until rows.length()).map { parse(rows.getJSONObject(it), owner) }
    }

    override suspend fun create(owner: String, product: MembershipProduct, key: String): PaymentOrder =
        accounts.withSession(owner) { token ->
            val body = JSONObject().put("productId", product.id).put("channel", "ALIPAY")
                .put("catalogVersion", product.catalogVersion)
            parse(api.membershipRequest("/v1/payment/orders", token, body, key), owner)
        }

    override suspend fun refresh(owner: String, id: String, close: Boolean): PaymentOrder =
        action(owner, id, if (close) "close" else "refresh")

    override suspend fun resume(owner: String, id: String): PaymentOrder =
        action(owner, id, "resume")

    private suspend fun action(owner: String, id: String, verb: String): PaymentOrder =
        accounts.withSession(owner) { token ->
            // Order ids are UUIDs; reject anything else before building the path.
            require(id.matches(Regex("[0-9a-f-]{36}")))
            parse(api.membershipRequest("/v1/payment/orders/$id/$verb", token, JSONObject()), owner)
        }

    private fun parse(json: JSONObject, owner: String): PaymentOrder {
        require(json.getString("accountId") == owner && json.getString("currency") == "CNY")
        val channel = json.getString("channel")
        require(channel in setOf("ALIPAY", "WECHAT"))
        val product = json.getString("productId")
        val status = json.getString("status")
        require(status in setOf("CREATED", "PAYING", "PAID", "CLOSED", "REVIEW", "REFUNDED"))
        // Only ALIPAY orders read payment, so a WECHAT order, or an ALIPAY order without a payment
        // object, gets a null checkout.
        val paymentJson = json.optJSONObject("payment").takeIf { channel == "ALIPAY" }
        val payment = paymentJson?.let {
            require(it.getString("orderString").length in 1..32_768 && it.getString("environment") in setOf("sandbox", "production"))
            AlipayCheckout(it.getString("orderString"), it.getString("environment"))
        }
        // amount and expiresAt are taken as they arrive, with no range check.
        return PaymentOrder(json.getString("orderId"), owner, product,
            status, json.getLong("amount"), json.getLong("expiresAt"), payment, channel)
    }
}
