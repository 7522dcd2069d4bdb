/*
 * Checks the payment environment against the build: only sandbox or production pass, sandbox-only
 * builds require sandbox, and non-debug builds require production.
 */
package com.tordelix.android.purchase

import com.tordelix.android.account.AccountError

object PaymentEnvironmentPolicy {
    fun validate(environment: String, sandboxOnly: Boolean, debug: Boolean) {
        if (environment !in setOf("sandbox","production")) throw AccountError("PAYMENT_UNAVAILABLE","支付环境配置有误")
        if (sandboxOnly && environment != "sandbox")
            throw AccountError("PAYMENT_UNAVAILABLE","沙箱测试包拒绝正式支付宝付款，请检查沙箱服务配置")
        // A debug build that is not sandbox-only therefore accepts either environment.
        if (!debug && environment != "production")
            throw AccountError("PAYMENT_UNAVAILABLE","正式版本不支持沙箱付款")
    }
}
