/*
 * A JUnit rule that, before each test, adds ComponentActivity to Robolectric's package manager
 * with a MAIN and LAUNCHER filter. This lets the compose rule chained after it launch that
 * activity.
 */
package com.tordelix.android.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The manifest names no bare ComponentActivity: this registers it so a compose rule can launch it. */
class RegisterComponentActivity : ExternalResource() {
    /**
     * Runs before the compose rule only because the rule chains place it outside.
     */
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val component = ComponentName(context, ComponentActivity::class.java)
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(component)
            // The launcher filter lets an intent resolve to the activity when the compose rule
            // starts it.
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}
