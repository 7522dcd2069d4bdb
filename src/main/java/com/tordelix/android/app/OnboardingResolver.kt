package com.tordelix.android.app

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves onboarding flag by checking whether any identity is stored.
 */
class OnboardingResolver(
    private val onboardingPrefs: SharedPreferences,
    private val graph: AppGraph,
    private val showOnboarding: androidx.compose.runtime.MutableState<Boolean>,
    private val launchResolved: androidx.compose.runtime.MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Once onboarding is marked completed, the identity lookup is skipped; otherwise it runs on
        // IO.
        val needs = !onboardingPrefs.getBoolean(KEY_ONBOARDING_COMPLETED, false) &&
            withContext(Dispatchers.IO) { graph.credentialStore.listIdentities().isEmpty() }
        showOnboarding.value = needs
        // Set last, so a resolved launch already has the onboarding result.
        launchResolved.value = true
    }
}

private const val KEY_ONBOARDING_COMPLETED = "completed"
