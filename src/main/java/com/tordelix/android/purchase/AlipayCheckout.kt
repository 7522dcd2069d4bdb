/*
 * Pairs an Alipay order string with the environment name it targets.
 */
package com.tordelix.android.purchase

data class AlipayCheckout(val orderString: String, val environment: String)
