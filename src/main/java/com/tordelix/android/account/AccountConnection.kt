package com.tordelix.android.account

/**
 * Account connection state (guest / checking / connected / offline).
 */
enum class AccountConnection { GUEST, CHECKING, CONNECTED, OFFLINE }
