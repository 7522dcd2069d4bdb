package com.tordelix.android.purchase

/**
 * Access bypass for testing premium features. It is false by default and has no
 * runtime API that can flip it on.
 */
class PremiumTestAccess(
    val enabled: Boolean = false
)
