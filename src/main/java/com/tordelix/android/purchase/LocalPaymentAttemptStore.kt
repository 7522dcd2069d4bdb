/*
 * Persists at most one pending payment attempt per owner key, as a JSON string in private
 * SharedPreferences. write serialises the attempt key and product fields, read rebuilds them with
 * the currency fixed to CNY, and clear drops the entry. Every write or removal is committed
 * synchronously. Storage failures become an AccountError with code STORAGE, as do parse failures
 * on read.
 */
package com.tordelix.android.purchase

import android.content.Context
import android.content.SharedPreferences
import com.tordelix.android.account.AccountError
import org.json.JSONObject

class LocalPaymentAttemptStore(context: Context) : PaymentAttemptStore {
    private val preferences: SharedPreferences = context.getSharedPreferences("payment-attempts", Context.MODE_PRIVATE)

    override fun read(owner: String): PaymentAttempt? {
        // No stored entry for this owner means no pending attempt, so the result is null rather
        // than an error.
        val raw = preferences.getString(owner, null) ?: return null
        return try {
            val value = JSONObject(raw)
            PaymentAttempt(
                key = value.getString("key"),
                product = MembershipProduct(
                    value.getString("id"),
                    value.getString("name"),
                    value.getLong("price"),
                    "CNY",
                    value.getString("version"),
                    if (value.isNull("originalPrice")) null else value.getLong("originalPrice"),
                    value.optString("promotionLabel"),
                    value.optString("description")
                )
            )
        } catch (exception: Exception) {
            // Malformed JSON, or a missing key, id, name, price or version, lands here and
            // replaces the parse error with a STORAGE error.
            throw AccountError("STORAGE", "无法读取待确认订单，请联系客服核对后重试")
        }
    }

    override fun write(owner: String, attempt: PaymentAttempt) {
        val value = JSONObject()
            .put("key", attempt.key)
            .put("id", attempt.product.id)
            .put("name", attempt.product.name)
            .put("price", attempt.product.priceMinor)
            .put("version", attempt.product.catalogVersion)
            .put("originalPrice", attempt.product.originalPriceMinor)
            .put("promotionLabel", attempt.product.promotionLabel)
            .put("description", attempt.product.description)
        // commit reports whether the write reached storage, so a failed save throws here instead
        // of passing silently.
        if (!preferences.edit().putString(owner, value.toString()).commit()) throw AccountError(
            "STORAGE", "订单记录保存失败，请重试"
        )
    }

    override fun clear(owner: String) {
        // A failed removal throws too, so the caller never treats a stale attempt as cleared.
        if (!preferences.edit().remove(owner).commit()) throw AccountError("STORAGE", "订单状态保存失败，请查询原订单后重试")
    }
}
