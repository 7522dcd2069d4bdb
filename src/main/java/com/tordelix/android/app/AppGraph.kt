/*
 * Builds the app's shared services once per process and wires them together: telemetry, settings,
 * files, cache and credentials first, then the comic database and repository, then the cloud
 * drives, then the account, purchase, access, payment and redemption objects, and last the
 * importer and download manager. Kotlin initializes these properties in declaration order, so each
 * constructor sees only the members declared above it. The companion's instance is set partway
 * through, just before the two members that receive the graph itself. Payments and redemptions
 * call back into confirmOpenWall to retry the action blocked by the access wall.
 */
package com.tordelix.android.app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import com.tordelix.android.BuildConfig
import com.tordelix.android.account.AccountHttpApi
import com.tordelix.android.account.AccountRepository
import com.tordelix.android.clouddrivemanager.BaiduConfig
import com.tordelix.android.clouddrivemanager.BaiduDriveProvider
import com.tordelix.android.clouddrivemanager.CloudDownloadManager
import com.tordelix.android.clouddrivemanager.CloudDriveRepository
import com.tordelix.android.clouddrivemanager.CloudProviderBinding
import com.tordelix.android.clouddrivemanager.NetworkDriveManager
import com.tordelix.android.clouddrivemanager.Pan123Config
import com.tordelix.android.clouddrivemanager.Pan123Provider
import com.tordelix.android.comicimporter.ComicImportCoordinator
import com.tordelix.android.comicmanager.persistence.ComicDatabase
import com.tordelix.android.comicmanager.repositories.ComicRepository
import com.tordelix.android.platform.AppCache
import com.tordelix.android.platform.AppSettings
import com.tordelix.android.platform.AppUpdates
import com.tordelix.android.platform.FileStore
import com.tordelix.android.purchase.AccessCoordinator
import com.tordelix.android.purchase.LocalPaymentAttemptStore
import com.tordelix.android.purchase.PaymentCoordinator
import com.tordelix.android.purchase.PaymentHttpApi
import com.tordelix.android.purchase.PremiumTestAccess
import com.tordelix.android.purchase.PurchaseManager
import com.tordelix.android.purchase.RedemptionCoordinator
import com.tordelix.android.purchase.RedemptionHttpApi
import com.tordelix.android.telemetry.AppTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Everything the screens and workers share, built once per process by [TordeLixApplication].
 */
class AppGraph(val application: Application) {
    /** Lives as long as the process; one failed job does not cancel the others. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Created first because settings, accounts, access, payments and redemptions all take it.
     */
    val telemetry = AppTelemetry(application)
    // Built before the database: its language default looks for an existing tordelix.db.
    val settings = AppSettings(application, telemetry)
    val files = FileStore(application)
    val cache = AppCache(application)
    val updates = AppUpdates(BuildConfig.UPDATE_MANIFEST_URL)
    val environment = AppEnvironment(this)
    /**
     * One store serves the account session, both drive bindings and, through its services view,
     * the network drive manager.
     */
    val credentialStore = CredentialStore(application)

    val database = ComicDatabase.open(application)
    /**
     * Gets the process-wide scope, so its jobs outlive any single screen.
     */
    val comics = ComicRepository(database, files, scope)

    private val baidu = BaiduConfig(BuildConfig.BAIDU_CLIENT_ID, BuildConfig.BAIDU_CLIENT_SECRET, BuildConfig.BAIDU_REDIRECT_URI)
    private val pan123 = Pan123Config(BuildConfig.PAN123_CLIENT_ID, BuildConfig.PAN123_CLIENT_SECRET, BuildConfig.PAN123_REDIRECT_URI)
    /**
     * Each binding pairs a provider with its config and the shared token store.
     * NetworkDriveManager reads service settings through credentialStore.services.
     */
    val cloud = CloudDriveRepository(
        listOf(
            CloudProviderBinding(BaiduDriveProvider(baidu), baidu, credentialStore),
            CloudProviderBinding(Pan123Provider(pan123), pan123, credentialStore),
        ),
        database.cloud(),
        NetworkDriveManager(database.cloud(), credentialStore.services),
    )

    /**
     * One gateway client, shared by the account repository and by the payment and redemption APIs.
     */
    private val accountApi = AccountHttpApi(BuildConfig.GATEWAY_BASE_URL)
    val accounts = AccountRepository(accountApi, credentialStore, telemetry)
    /**
     * Whether PremiumTestAccess grants anything depends on a build-config flag.
     */
    val purchase = PurchaseManager(accounts, PremiumTestAccess(BuildConfig.DEBUG_PREMIUM_ENABLED))
    val access = AccessCoordinator(accounts, purchase, scope, telemetry)
    /**
     * Both coordinators get confirmOpenWall as onConfirmed. The reference reads access only when
     * called, and access is already built above.
     */
    val payments = PaymentCoordinator(
        accounts, purchase, PaymentHttpApi(accountApi, accounts), LocalPaymentAttemptStore(application), scope,
        onConfirmed = ::confirmOpenWall, telemetry = telemetry,
    )
    val redemptions = RedemptionCoordinator(
        accounts, purchase, RedemptionHttpApi(accountApi, accounts), scope,
        onConfirmed = ::confirmOpenWall, telemetry = telemetry,
    )

    /**
     * This runs at this point in declaration order: every member above is built, and importer and
     * downloads are not. From here on require() returns this graph.
     */
    init {
        instance = this
    }

    // Both take the graph itself and read its members (the database among them) while constructing.
    val importer = ComicImportCoordinator(application, this)
    val downloads = CloudDownloadManager(application, this)

    /** Coil's shared loader, the one [AppCache] measures and clears. */
    val imageLoader: ImageLoader by lazy { SingletonImageLoader.get(application) }

    /** A confirmed payment or redemption retries the action waiting behind the open wall. */
    private fun confirmOpenWall() {
        // Does nothing when no wall is open. Otherwise the wall's id goes to redemptionConfirmed,
        // after a payment as well as after a redemption.
        access.wall.value?.let { access.redemptionConfirmed(it.id) }
    }

    companion object {
        /**
         * Volatile, so a graph published from onCreate is visible to reads on other threads.
         */
        @Volatile
        private var instance: AppGraph? = null

        /** The graph of the running application; fails before [TordeLixApplication.onCreate]. */
        fun require(): AppGraph = checkNotNull(instance) { "AppGraph is not built yet" }
    }
}

/** A ViewModel factory that builds its model with [create]. */
fun <VM : ViewModel> factory(create: () -> VM): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // The requested modelClass is ignored and whatever create builds is returned. Asking this
        // factory for a different class fails with a ClassCastException where the result is used.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
    }
