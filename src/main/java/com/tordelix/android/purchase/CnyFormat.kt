/*
 * Turns a minor-unit count into plain yuan text: 1250 gives "12.5", 1000 gives "10".
 */
package com.tordelix.android.purchase

import java.math.BigDecimal

fun formatCny(minor: Long): String = BigDecimal.valueOf(minor, 2).stripTrailingZeros().toPlainString()
