package com.tordelix.android.app

/**
 * Checks whether the library is empty. The onboarding gate asks for stored identities instead
 * (OnboardingResolver).
 */
class ComicCountCheck(private val graph: AppGraph) {
    suspend operator fun invoke(): Boolean {
        // True only when the library holds no comics at all.
        return graph.comics.dao.count() == 0
    }
}
