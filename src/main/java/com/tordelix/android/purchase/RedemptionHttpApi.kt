/*
 * Fetches the membership catalog and redeems codes through AccountHttpApi, checking each JSON
 * response with require so that any unexpected shape throws IllegalArgumentException. Redemption
 * runs inside accounts.withSession for the owner and sends that session's token.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountHttpApi
import com.tordelix.android.account.AccountMembership
import com.tordelix.android.account.AccountRepository
import org.json.JSONObject

class RedemptionHttpApi internal constructor(
    private val api: AccountHttpApi,
    private val accounts: AccountRepository
) : RedemptionApi {
    override suspend fun catalog(): RedemptionCatalog {
        val json = api.membershipRequest("/v1/membership/products")
        // The whole catalog is rejected unless both the currency and the fulfillment mode match.
        require(json.getString("currency") == "CNY" && json.getString("fulfillment") in setOf("REDEMPTION", "ALIPAY"))
        val catalogVersion = json.getString("catalogVersion")
        val array = json.getJSONArray("products")
        return RedemptionCatalog(List(array.length()) { index ->
            array.getJSONObject(index).run {
                // Each product copies the catalog-level version and a fixed CNY currency.
                MembershipProduct(getString("id"), getString("name"), getLong("priceMinor"), "CNY", catalogVersion)
            }
        }.also { products ->
            // Only a single paid lifetime product is accepted.
            require(products.size == 1 && products.single().id == "lifetime" && (products.single().priceMinor ?: 0L) > 0)
        }, "")
    }

    override suspend fun redeem(owner: String, code: String): RedemptionResult = accounts.withSession(owner) { token ->
        val json = api.membershipRequest("/v1/membership/redeem", token, JSONObject().put("code", code))
        val membership = json.getJSONObject("membership")
        // Rejects a membership that belongs to any account other than the session owner.
        require(membership.getString("accountId") == owner)
        // A JSON null expiry becomes null instead of making getLong fail.
        val expiresAt = if (membership.isNull("expiresAt")) null else membership.getLong("expiresAt")
        val isLifetime = membership.getBoolean("isLifetime")
        val serverTime = json.getLong("_serverTime")
        val productId = json.getString("productId")
        require(productId in setOf("yearly", "lifetime"))
        // Active if lifetime or if expiry is after server time: expiresAt 200 with _serverTime 100
        // is active, but equal values are not.
        RedemptionResult(
            AccountMembership(owner, isLifetime || (expiresAt != null && expiresAt > serverTime), expiresAt, isLifetime, serverTime),
            productId, json.getBoolean("alreadyRedeemed")
        )
    }
}
