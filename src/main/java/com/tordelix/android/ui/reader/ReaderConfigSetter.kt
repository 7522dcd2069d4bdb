package com.tordelix.android.ui.reader

import androidx.compose.runtime.MutableState

import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ReaderConfig

/**
 * Binds model, comic and configState, so callers pass only the new config on to setConfig.
 */
internal class ReaderConfigSetter(
    private val model: ReaderViewModel,
    private val comic: Comic,
    private val configState: MutableState<ReaderConfig>,
) : (ReaderConfig) -> Unit {
    override fun invoke(newConfig: ReaderConfig) {
        setConfig(model, comic, configState, newConfig)
    }
}

/**
 * Shows [value] at once and hands it to the model, which tracks each changed setting and stores it
 * for [comic] (or for all comics while applyToAll is set).
 */
internal fun setConfig(
    model: ReaderViewModel,
    comic: Comic,
    config: MutableState<ReaderConfig>,
    value: ReaderConfig,
) {
    config.value = value
    model.config(value, comic.id)
}
