/*
 * Names the three screens that a membership access wall can show.
 */
package com.tordelix.android.purchase

enum class AccessScreen { LOGIN, PAYWALL, ACCOUNT }
