/*
 * Supplies the app language through composition and routes string lookup and formatting through
 * it.
 */
package com.tordelix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.tordelix.android.platform.AppLanguage

/**
 * Falls back to SimplifiedChinese when nothing provides a language.
 */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.SimplifiedChinese }

@Composable
fun tr(value: String): String = LocalAppLanguage.current.text(value)

@Composable
fun trFormat(template: String, vararg args: Any): String =
    LocalAppLanguage.current.format(template, *args)
