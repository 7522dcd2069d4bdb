package com.tordelix.android.account

/**
 * 账号连接状态（游客/检查中/已连接/离线）。
 */
enum class AccountConnection { GUEST, CHECKING, CONNECTED, OFFLINE }
