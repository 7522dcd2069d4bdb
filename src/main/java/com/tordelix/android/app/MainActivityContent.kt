package com.tordelix.android.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.providerToken
import com.tordelix.android.telemetry.TrackScreen
import com.tordelix.android.telemetry.TelemetryConsentHost
import com.tordelix.android.ui.AdaptiveWindowHost
import com.tordelix.android.ui.CloudOnboarding
import com.tordelix.android.ui.ImportPasswordHost
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosTheme
import com.tordelix.android.ui.LocalAppLanguage
import com.tordelix.android.ui.presentationSemantics
import com.tordelix.android.ui.IosToastHost
import com.tordelix.android.ui.cloud.CloudFlowOverlay
import com.tordelix.android.ui.cloud.CloudViewModel
import com.tordelix.android.ui.library.LibraryScreen
import com.tordelix.android.ui.library.LibraryViewModel
import com.tordelix.android.ui.purchase.AccessWallHost

/**
 * Root content composable for MainActivity. Hosts the window inside
 * [AdaptiveWindowHost] and keeps the id of the comic open in the reader.
 * rememberSaveable keeps the open comic id across configuration changes, so the reader stays
 * open.
 */
@Composable
fun MainActivityContent(
    activity: MainActivity,
    graph: AppGraph,
) {
    // Id of the comic open in the reader; null while no reader is shown.
    val readerId = rememberSaveable { mutableStateOf<String?>(null) }
    // Black behind the reader, the palette background otherwise.
    val background = if (readerId.value != null) Color.Black else IosPalette.background

    // The body shares this readerId, so opening a comic also turns the background black.
    val language by graph.settings.language.collectAsStateWithLifecycle()
    IosTheme {
        CompositionLocalProvider(LocalAppLanguage provides language) {
            AdaptiveWindowHost(activity, background) { MainActivityBody(graph, activity, readerId) }
        }
    }
}

/**
 * The Compose content of [MainActivity]: onboarding gate, lifecycle-aware
 * cloud route, library, document import, the reader presentation, plus the
 * telemetry wiring that must run inside the content: screen tracking,
 * configuration snapshots, and the telemetry-consent sheet host.
 */
@Composable
internal fun MainActivityBody(
    graph: AppGraph,
    activity: MainActivity,
    readerId: MutableState<String?>,
) {
    // Onboarding gate: the guided connect flow instead of the raw library;
    // skipping or completing it marks the run as decided so it isn't forced
    // again. Resolved asynchronously while a spinner shows, keeping the
    // library from flashing first.
    val onboardingPrefs = remember {
        activity.getSharedPreferences("cloud_onboarding", Context.MODE_PRIVATE)
    }
    val launchResolvedState = remember { mutableStateOf(false) }
    var launchResolved by launchResolvedState
    // Saved across recreation, but launchResolved is not, so after recreation the spinner shows
    // again and the effect recomputes this value before either screen appears.
    val showOnboardingState = rememberSaveable { mutableStateOf(false) }
    var showOnboarding by showOnboardingState

    LaunchedEffect(Unit) {
        // Onboarding shows only when it was never completed and no identities are stored; either
        // one skips it.
        OnboardingResolver(onboardingPrefs, graph, showOnboardingState, launchResolvedState)()
    }

    // System bars hide while the reader is open and come back when it closes.
    LaunchedEffect(readerId.value) {
        WindowInsetsApplier(activity, readerId)()
    }

    var initialCloud by rememberSaveable { mutableStateOf(false) }

    // Lifecycle-aware: the cloud route is collected only while the content
    // is at least started.
    val cloud = viewModel<CloudViewModel>(
        factory = factory { CloudViewModel(graph) },
    )
    val cloudRoute by cloud.route.collectAsStateWithLifecycle()

    // Re-reported whenever the screen width changes.
    val configuration = LocalConfiguration.current
    // Also runs once on first composition, not only on later width changes.
    LaunchedEffect(configuration.screenWidthDp) {
        graph.environment.recordWindowClass("configuration")
    }

    // Screen views: library or onboarding once the launch check has
    // resolved, and the cloud routes while one is presented.
    if (launchResolved) {
        TrackScreen(
            graph.telemetry,
            if (showOnboarding) "cloud_onboarding" else "library",
        )
    }
    if (cloudRoute != null) {
        TrackScreen(
            graph.telemetry,
            if (cloudRoute == "downloads") "downloads" else "cloud_files",
            10,
        )
    }

    // Reports the OAuth return when the reader opens for the entry of the
    // most recent provider sign-in within 5 s of its start.
    LaunchedEffect(readerId.value != null) {
        // Keyed on whether a reader is open, so this runs on open and on close but not when one
        // open entry is replaced by another. Only an open reader whose entry id matches the third
        // part of oauthStart, within 5,000 ms of its start time, is reported.
        val entry = readerId.value
        val started = activity.oauthStart
        if (entry != null &&
            started != null &&
            started.third == entry &&
            System.currentTimeMillis() - started.second < 5_000
        ) {
            // Cleared before tracking so one sign-in is reported at most once, even if the reader
            // is closed and reopened within the window.
            activity.oauthStart = null
            // Whole seconds: integer division happens before the conversion, so 4,700 ms reports
            // 4.0.
            AppGraph.require().telemetry.track(
                Event.OAUTH_CALLBACK,
                "provider" to providerToken(started.first),
                "seconds_since_launch" to
                    ((System.currentTimeMillis() - started.second) / 1000L)
                        .toDouble(),
            )
        }
    }

    val libraryModel = viewModel<LibraryViewModel>(
        factory = factory { LibraryViewModel(graph) },
    )

    // Saved because the picker result can arrive after the activity is recreated; the nest chosen
    // before launching must still be readable in the callback.
    var importNest by rememberSaveable { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        // Documents need a persisted grant to survive the import; providers
        // that refuse one are skipped.
        val granted = uris.toMutableList()
        for (uri in uris) {
            try {
                activity.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (e: SecurityException) {
                granted -= uri
            }
        }
        // `import_select`: the count of files chosen, whether they go into a
        // nest, and whether the picker was dismissed (zero uris).
        graph.telemetry.track(
            Event.IMPORT_SELECT,
            "count" to uris.size,
            "in_nest" to (importNest != null),
            "result" to if (uris.isEmpty()) "cancelled" else "success",
        )
        // A dismissed picker is still tracked as "cancelled", but an empty list never reaches the
        // import.
        if (granted.isNotEmpty()) {
            libraryModel.import(granted, importNest)
        }
    }

    Box(Modifier.fillMaxSize()) {
        when {
            // Resolving the onboarding decision: a brief spinner here never
            // flashes either screen.
            !launchResolved -> Box(
                Modifier.fillMaxSize(),
                Alignment.Center,
            ) { CircularProgressIndicator() }

            // The guided connect flow replaces the raw library; skipping or
            // completing it marks the run as decided.
            showOnboarding -> CloudOnboarding(
                onSkip = {
                    graph.telemetry.track(
                        Event.ONBOARDING,
                        "action" to "skip",
                    )
                    onboardingPrefs.edit().putBoolean("completed", true).apply()
                    showOnboarding = false
                },
                onBind = { provider ->
                    graph.telemetry.track(
                        Event.ONBOARDING,
                        "action" to "bind",
                        "provider" to providerToken(provider),
                    )
                    // The sign-in's start, read back when the reader opens after the provider returns.
                    activity.oauthStart = Triple(provider, System.currentTimeMillis(), readerId.value.orEmpty())
                    cloud.bind(driveType = provider)
                },
            )

            // The Library content; its presentation semantics are active only
            // while no reader is shown.
            else -> Box(Modifier.fillMaxSize()) {
                // While a reader is open, this is called with false for the library underneath it.
                Box(
                    Modifier
                        .fillMaxSize()
                        .presentationSemantics(readerId.value == null),
                ) {
                    LibraryScreen(
                        graph = graph,
                        library = libraryModel,
                        cloud = cloud,
                        initialCloudRoute = initialCloud,
                        onOpenEntry = { readerId.value = it },
                        onImport = { nest ->
                            importNest = nest
                            picker.launch(arrayOf("*/*"))
                        },
                    )
                }
            }
        }

        // The cloud flow presented over the content, including over the
        // guided onboarding flow.
        CloudFlowOverlay(
            graph = graph,
            cloud = cloud,
            onOpenEntry = { readerId.value = it },
            onPopToRoot = {
                // Bound mid-onboarding: drop the flow first so the library
                // is what remains once the connect layer dismisses.
                if (showOnboarding) {
                    // Persisted so a later launch does not show onboarding again.
                    onboardingPrefs.edit().putBoolean("completed", true).apply()
                    // Makes the library open on its cloud route once the onboarding flow is
                    // dropped; nothing here resets it to false.
                    initialCloud = true
                    showOnboarding = false
                }
            },
        )

        // The reader push, host-level so it covers the onboarding flow too.
        IosPresentation(readerId.value) { entryId ->
            ReaderLayer(readerId, graph)(entryId)
        }

        // The paywall, the file-password prompt and the toast host.
        AccessWallHost(graph = graph)
        ImportPasswordHost()
        IosToastHost()

        // The telemetry-consent sheet, shown only over the resolved content
        // while neither the reader nor a cloud route is open.
        TelemetryConsentHost(
            graph = graph,
            eligible = launchResolved && readerId.value == null && cloudRoute == null,
        )
    }
}
