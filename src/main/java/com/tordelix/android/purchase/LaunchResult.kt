/*
 * Passes the checkout to the supplied SDK function and returns its result unchanged.
 */
package com.tordelix.android.purchase

internal suspend fun launchResult(
    sdk: suspend (AlipayCheckout) -> String,
    checkout: AlipayCheckout,
): String = sdk(checkout)
