/*
 * Runs until its coroutine is cancelled, writing the current time and battery capacity into
 * Compose state owned by the caller.
 */
package com.tordelix.android.ui.reader

import android.content.Context
import android.os.BatteryManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Status-bar clock (HH:mm) and battery percent, refreshed every second.
internal suspend fun clockTicker(
    context: Context,
    time: MutableState<String>,
    battery: MutableIntState,
) {
    // The loop has no exit condition; it ends only when cancellation makes delay throw.
    while (true) {
        time.value = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val batteryManager = context.getSystemService(BatteryManager::class.java)
        // A null service leaves battery at its previous value.
        batteryManager?.let { battery.intValue = it.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) }
        delay(1000)
    }
}
