package com.tordelix.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** iOS-style colors that follow the system light/dark theme. */
object IosPalette {
    /**
     * Getters rather than stored values, so each read checks isSystemInDarkTheme in the current
     * composition and follows a theme change.
     */
    val background: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF1F1F23 else 0xFFF6F7FA)
    val secondary: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF25252A else 0xFFEFEFEF)
    val theme: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF2E2D29 else 0xFFE8E6E1)
    val text: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFFE6E6E6 else 0xFF1A1A1A)
    val placeholder: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF6E6E6E else 0xFF999999)
    val line: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF3A3A3A else 0xFF999999)

    // The names below stand for the members above, and the system tints for the toast glyph colours.
    val secondaryText: Color @Composable get() = placeholder
    val sub: Color @Composable get() = placeholder
    val systemBackground: Color @Composable get() = background
    val sidebar: Color @Composable get() = secondary
    val groupedCard: Color @Composable get() = secondary
    val fill: Color @Composable get() = secondary
    val systemRed = Color(0xFFFF3B30)
    val systemGreen = Color(0xFF34C759)
    val systemBlue = Color(0xFF007AFF)
}

/** The colour of label text. */
@Composable
fun iosLabel(): Color = IosPalette.text
