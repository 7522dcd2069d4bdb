/*
 * Runs one Alipay payment on the IO dispatcher and returns the SDK's resultStatus string to the
 * caller.
 */
package com.tordelix.android.purchase

import android.app.Activity
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.tordelix.android.BuildConfig
import com.tordelix.android.account.AccountError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AlipayLauncher {
    @Suppress("DEPRECATION")
    suspend fun pay(activity: Activity, checkout: AlipayCheckout): String = withContext(Dispatchers.IO) {
        // The environment is checked against the build flags first, before the SDK environment is
        // set.
        PaymentEnvironmentPolicy.validate(checkout.environment, BuildConfig.ALIPAY_SANDBOX_ONLY, BuildConfig.DEBUG)
        // A finishing or destroyed activity cannot host the payment UI, so the error sends the
        // user to check order status instead.
        if (activity.isFinishing || activity.isDestroyed) throw AccountError(
            "PAYMENT_PENDING", "请返回会员页查询订单状态"
        )
        // Only the exact string "sandbox" selects the sandbox; any other value goes online.
        EnvUtils.setEnv(
            if (checkout.environment == "sandbox") EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE
        )
        // payV2 blocks until the payment ends, which is why this runs on IO; a missing
        // resultStatus yields an empty string.
        PayTask(activity).payV2(checkout.orderString, true)["resultStatus"].orEmpty()
    }
}
