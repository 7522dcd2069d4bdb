/*
 * Drives a cloud-drive screen: the list of bound drives, a folder browser with paged listings, a
 * form for network services, provider authorization and the download queue, all exposed as
 * StateFlows the UI observes. Browsing keeps a folder stack in CloudBrowser; each load takes a
 * token from the generation counter, so only the newest request writes its page, and repeated
 * cursors are caught through the cursors set. Binding runs bind, then beginAuthorization, then
 * finishAuthorization(uri), or goes through the network form for network types. Either path then
 * opens the new drive and emits on bound. Failures are reported to telemetry and turned into short
 * messages for the UI.
 */
package com.tordelix.android.ui.cloud

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordelix.android.account.AccountError
import com.tordelix.android.app.AppGraph
import com.tordelix.android.clouddrivemanager.CloudAuthorization
import com.tordelix.android.clouddrivemanager.CloudDriveKind
import com.tordelix.android.clouddrivemanager.CloudDriveRepository
import com.tordelix.android.clouddrivemanager.CloudError
import com.tordelix.android.clouddrivemanager.CloudFile
import com.tordelix.android.clouddrivemanager.CloudSource
import com.tordelix.android.clouddrivemanager.NetworkService
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.DownloadTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.purchase.AccessReason
import com.tordelix.android.telemetry.Event
import com.tordelix.android.telemetry.elapsedMs
import com.tordelix.android.telemetry.providerToken
import com.tordelix.android.telemetry.result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CloudViewModel(
    internal val graph: AppGraph,
    private val repository: CloudDriveRepository = graph.cloud,
) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream collected for five seconds after the last observer
     * leaves; until the first emission the value is an empty list, so lookups into drives.value
     * can miss.
     */
    val drives: StateFlow<List<CloudDrive>> = repository.drives.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val downloads: StateFlow<List<DownloadTask>> = graph.downloads.tasks.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Null means no drive is open; CloudBrowser holds the drive, folder stack, files, cursor,
     * selection and loading/error flags.
     */
    internal val mutableBrowser = MutableStateFlow<CloudBrowser?>(null)
    val browser: StateFlow<CloudBrowser?> = mutableBrowser.asStateFlow()
    /**
     * Null shows the drive list; the code also sets "files" and "downloads".
     */
    private val mutableRoute = MutableStateFlow<String?>(null)
    val route: StateFlow<String?> = mutableRoute.asStateFlow()
    private val mutableNetworkForm = MutableStateFlow<NetworkServiceForm?>(null)
    val networkForm: StateFlow<NetworkServiceForm?> = mutableNetworkForm.asStateFlow()
    private val mutableAuth = MutableStateFlow<CloudAuthorization?>(null)
    val authorization: StateFlow<CloudAuthorization?> = mutableAuth.asStateFlow()
    private val mutableProviderChooser = MutableStateFlow(false)
    val providerChooser: StateFlow<Boolean> = mutableProviderChooser.asStateFlow()
    private val mutableBusy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()
    internal val mutableNotice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = mutableNotice.asStateFlow()
    private val mutableMenuDrive = MutableStateFlow<CloudDrive?>(null)
    val menuDrive: StateFlow<CloudDrive?> = mutableMenuDrive.asStateFlow()
    /**
     * No replay, so an event emitted with no collector is lost; the one-slot buffer lets emit
     * proceed without waiting for a slow collector.
     */
    private val boundEvents = MutableSharedFlow<Unit>(0, extraBufferCapacity = 1)
    val bound: SharedFlow<Unit> = boundEvents.asSharedFlow()
    /**
     * Nest that download() uses by default; it is cleared when a bind or form is abandoned while
     * no route is open, so a stale library target is not reused.
     */
    var targetNest: String? = null
        private set
    /**
     * Incremented by every load and by close; a load whose token no longer matches drops its
     * result.
     */
    private var generation = 0
    private var loadingJob: Job? = null
    private var networkJob: Job? = null
    /**
     * Next-page cursors already returned for the current listing; a fresh load clears it.
     */
    private val cursors = mutableSetOf<String>()
    /**
     * Holds "files" only when downloads was opened from the browser, so back() can return there.
     */
    private var downloadReturnRoute: String? = null

    /**
     * A null id opens a blank form of the given type; otherwise the stored configuration is
     * fetched asynchronously and the form appears only once it arrives.
     */
    fun openNetwork(type: Int = CloudDriveKind.WEBDAV, id: String? = null) {
        mutableProviderChooser.value = false
        if (id == null) {
            mutableNetworkForm.value = NetworkServiceForm(type = type)
            return
        }
        perform {
            val configuration = repository.networkConfiguration(id)
            // Falls back to an empty name when the drive is not yet in drives.value.
            val name = drives.value.find { it.id == id }?.name ?: ""
            // A port equal to the type's default is shown blank and a path of "/" is shown empty,
            // so the form only carries values the user changed.
            mutableNetworkForm.value = NetworkServiceForm(
                driveId = id,
                name = name,
                type = configuration.type,
                address = configuration.host,
                username = configuration.username,
                password = configuration.password,
                port = if (configuration.port == NetworkService.defaultPort(configuration.type)) "" else configuration.port.toString(),
                path = configuration.path.takeIf { it != "/" }.orEmpty(),
                certificatePin = configuration.certificatePin,
            )
        }
    }

    fun updateNetwork(value: NetworkServiceForm) {
        // Edits are ignored while a connect is running; any accepted edit clears the previous
        // error.
        if (mutableNetworkForm.value?.connecting != true) mutableNetworkForm.value = value.copy(error = null)
    }

    fun closeNetwork() {
        networkJob?.cancel()
        mutableNetworkForm.value = null
        // Clears the target nest only when no route is open, since an open browser may still
        // download into it.
        if (mutableRoute.value == null) targetNest = null
    }

    fun connectNetwork() {
        val form = mutableNetworkForm.value ?: return
        // Ignores a second tap while connecting and a blank address.
        if (form.connecting || form.address.isBlank()) return
        mutableNetworkForm.value = form.copy(connecting = true, error = null)
        networkJob = viewModelScope.launch {
            val start = System.nanoTime()
            graph.telemetry.track(Event.CLOUD_BIND_START, "provider" to providerToken(form.type))
            try {
                // The form's certificatePin replaces whatever service() built.
                val configuration = form.service().copy(certificatePin = form.certificatePin)
                val drive = repository.connectNetwork(form.name, configuration, form.driveId)
                // The form is closed before open(drive), so the UI moves straight to the file
                // list.
                mutableNetworkForm.value = null
                open(drive)
                boundEvents.emit(Unit)
                graph.telemetry.result(Event.CLOUD_BIND_RESULT, null, "provider" to providerToken(form.type), "duration_ms" to elapsedMs(start))
            } catch (error: CancellationException) {
                // Rethrown so that closeNetwork cancelling this job ends it without a failure
                // report or error text.
                throw error
            } catch (error: Exception) {
                graph.telemetry.result(Event.CLOUD_BIND_RESULT, error, "provider" to providerToken(form.type), "duration_ms" to elapsedMs(start))
                graph.telemetry.failure("cloud_bind", error)
                // Copying the current value means a form closed meanwhile stays null instead of
                // reappearing with an error.
                mutableNetworkForm.value = mutableNetworkForm.value?.copy(connecting = false, error = error.safeMessage())
            }
        }
    }

    fun chooseProvider() {
        mutableProviderChooser.value = true
    }

    fun closeProviderChooser() {
        mutableProviderChooser.value = false
    }

    fun showMenu(drive: CloudDrive) {
        mutableMenuDrive.value = drive
    }

    fun dismissMenu() {
        mutableMenuDrive.value = null
    }

    // A CloudError (or any other failure) from the block shows as a notice instead of ending the app.
    private fun perform(block: suspend () -> Unit) {
        viewModelScope.launch { PerformAction(block, this@CloudViewModel).run() }
    }

    fun dismissNotice() {
        mutableNotice.value = null
    }

    /**
     * Remembers the library nest, then starts binding a new drive of the given type.
     */
    fun bindFromLibrary(nestId: String?, driveType: Int = CloudDriveKind.PAN123) {
        targetNest = nestId
        bind(null, driveType)
    }

    fun selectDrive(drive: CloudDrive) = open(drive)

    fun refresh() = load()

    fun openDirectory(file: CloudFile) = enter(file)

    /**
     * Always starts at the drive root with a fresh browser and loads its first page.
     */
    fun open(drive: CloudDrive) {
        mutableRoute.value = "files"
        mutableBrowser.value = CloudBrowser(drive = drive)
        load()
    }

    fun openDownloads() {
        val current = mutableRoute.value
        downloadReturnRoute = current.takeIf { it == "files" }
        mutableRoute.value = "downloads"
    }

    /**
     * Bumping generation makes a listing that returns after the cancel fail its token check.
     */
    fun close() {
        loadingJob?.cancel()
        generation++
        mutableRoute.value = null
        mutableBrowser.value = null
        targetNest = null
    }

    /**
     * Downloads opened from the browser returns to it; in files with folders, one level is popped
     * and reloaded (e.g. [A, B] becomes [A]); any other case closes the browser.
     */
    fun back() {
        if (mutableRoute.value == "downloads" && downloadReturnRoute == "files" && mutableBrowser.value != null) {
            mutableRoute.value = "files"
            downloadReturnRoute = null
            return
        }
        val current = mutableBrowser.value
        if (mutableRoute.value == "files" && current != null && current.folders.isNotEmpty()) {
            mutableBrowser.value = current.copy(folders = current.folders.dropLast(1), files = emptyList(), selected = emptySet())
            load()
        } else {
            close()
        }
    }

    fun enter(file: CloudFile) {
        val current = mutableBrowser.value ?: return
        if (!file.isDirectory) return
        // BAIDU folders are addressed by path and other drives by id; a BAIDU directory without a
        // path is ignored.
        val id = if (current.drive.driveType == CloudDriveKind.BAIDU) file.path ?: return else file.id
        mutableBrowser.value = current.copy(folders = current.folders + CloudFolder(id, file.name), files = emptyList(), selected = emptySet())
        load()
    }

    /**
     * With more = true the next page is appended; otherwise the current folder is listed from the
     * start.
     */
    fun load(more: Boolean = false) {
        val current = mutableBrowser.value ?: return
        // Paging is skipped while a load runs or when the provider reported no further page.
        if (more && (current.loading || current.cursor == null)) return
        loadingJob?.cancel()
        val token = ++generation
        if (!more) cursors.clear()
        // Paging keeps the selection; a fresh listing clears it because the files are replaced.
        mutableBrowser.value = current.copy(loading = true, error = null, authExpired = false, selected = if (more) current.selected else emptySet())
        loadingJob = viewModelScope.launch {
            val start = System.nanoTime()
            try {
                // Uses the snapshot taken above, so folder and cursor belong to the request that
                // started this job.
                val page = repository.listFiles(current.drive.id, current.parentId, if (more) current.cursor else null)
                // A newer load has started since this one was requested.
                if (token != generation) return@launch
                // A cursor seen before would make paging loop, so it is raised as a CloudError and
                // shown as the browser error.
                if (page.nextCursor != null && !cursors.add(page.nextCursor)) throw CloudError("CURSOR", "网盘分页异常，请刷新后重试")
                // With more, the snapshot's files are joined with the page and de-duplicated by
                // id, keeping the first: [a, b] plus [b, c] gives [a, b, c].
                mutableBrowser.value = mutableBrowser.value?.copy(
                    files = ((if (more) current.files else emptyList()) + page.files).distinctBy { it.id },
                    cursor = page.nextCursor,
                    loading = false,
                )
                graph.telemetry.result(
                    Event.CLOUD_BROWSE,
                    null,
                    "provider" to providerToken(current.drive.driveType),
                    "more" to more,
                    "count" to page.files.size,
                    "duration_ms" to elapsedMs(start),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures of a superseded load are dropped silently, so they cannot overwrite
                // newer state.
                if (token == generation) {
                    graph.telemetry.result(
                        Event.CLOUD_BROWSE,
                        error,
                        "provider" to providerToken(current.drive.driveType),
                        "more" to more,
                        "duration_ms" to elapsedMs(start),
                    )
                    graph.telemetry.failure("cloud_browse", error)
                    mutableBrowser.value = mutableBrowser.value?.copy(
                        loading = false,
                        error = error.safeMessage(),
                        authExpired = error is CloudError && error.kind == "AUTH",
                    )
                }
            }
        }
    }

    /**
     * Toggles one file; unsupported files cannot be selected.
     */
    fun select(file: CloudFile) {
        if (!file.supported) return
        mutableBrowser.update { browser ->
            browser?.copy(selected = if (browser.selected.contains(file.id)) browser.selected - file.id else browser.selected + file.id)
        }
    }

    /**
     * Available files are supported ones neither in the downloaded set nor in a waiting,
     * downloading or handling task for the same source key; if all of them are already selected
     * the selection clears, otherwise it becomes exactly that set, and with none available it
     * clears.
     */
    fun selectAll(downloaded: Set<String>) {
        mutableBrowser.update { browser ->
            if (browser == null) return@update null
            val available = browser.files.filter { file ->
                file.supported && !downloaded.contains(CloudSource.encode(browser.drive.id, file.id, browser.drive.driveType)) &&
                    downloads.value.none { it.sourceKey == CloudSource.encode(browser.drive.id, file.id, browser.drive.driveType) && it.state in listOf("waiting", "downloading", "handling") }
            }.map { it.id }.toSet()
            browser.copy(selected = if (browser.selected.containsAll(available)) emptySet() else available)
        }
    }

    /**
     * true selects every available file (as selectAll), false clears the selection.
     */
    fun allSelect(select: Boolean) {
        if (select) selectAll(emptySet())
        else mutableBrowser.update { it?.copy(selected = emptySet()) }
    }

    /**
     * Without a driveId, or for an id not in drives.value, the type defaults to PAN123; network
     * types open the form, others expose a CloudAuthorization for the UI to complete.
     */
    fun bind(driveId: String? = null, driveType: Int = drives.value.find { it.id == driveId }?.driveType ?: CloudDriveKind.PAN123) {
        // Ignored while finishAuthorization is running.
        if (mutableBusy.value) return
        try {
            mutableProviderChooser.value = false
            if (CloudDriveKind.network(driveType)) {
                openNetwork(driveType, driveId)
            } else {
                graph.telemetry.track(Event.CLOUD_BIND_START, "provider" to providerToken(driveType))
                mutableAuth.value = repository.beginAuthorization(driveId, driveType)
            }
        } catch (error: Exception) {
            graph.telemetry.result(Event.CLOUD_BIND_RESULT, error, "provider" to providerToken(driveType))
            graph.telemetry.failure("cloud_bind", error)
            if (mutableRoute.value == null) targetNest = null
            mutableNotice.value = error.safeMessage()
        }
    }

    /**
     * Cannot cancel once finishing has begun; a pending authorization is reported as cancelled.
     */
    fun cancelAuthorization() {
        if (mutableBusy.value) return
        mutableAuth.value?.let { graph.telemetry.track(Event.CLOUD_BIND_RESULT, "provider" to providerToken(it.driveType), "result" to "cancelled") }
        mutableAuth.value = null
        if (mutableRoute.value == null) targetNest = null
    }

    /**
     * Needs a pending authorization; busy blocks new binds, cancels and repeated calls, and the
     * authorization is cleared up front so the UI closes it.
     */
    fun finishAuthorization(uri: Uri) {
        val authorization = mutableAuth.value ?: return
        if (mutableBusy.value) return
        mutableBusy.value = true
        mutableAuth.value = null
        viewModelScope.launch {
            try {
                val start = System.nanoTime()
                try {
                    val drive = repository.finishAuthorization(authorization, uri)
                    graph.telemetry.result(Event.CLOUD_BIND_RESULT, null, "provider" to providerToken(authorization.driveType), "duration_ms" to elapsedMs(start))
                    // Re-authorizing the drive already open swaps in the refreshed drive and
                    // reloads the current folder; any other result opens the drive at its root.
                    if (authorization.expectedDriveId != null && mutableBrowser.value?.drive?.id == drive.id) {
                        mutableBrowser.update { it?.copy(drive = drive) }
                        load()
                    } else open(drive)
                    boundEvents.emit(Unit)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    graph.telemetry.result(Event.CLOUD_BIND_RESULT, error, "provider" to providerToken(authorization.driveType), "duration_ms" to elapsedMs(start))
                    graph.telemetry.failure("cloud_bind", error)
                    if (mutableRoute.value == null) targetNest = null
                    mutableNotice.value = error.safeMessage()
                }
            } finally {
                // Runs on success, failure and cancellation, so busy never stays set.
                mutableBusy.value = false
            }
        }
    }

    fun rename(drive: CloudDrive, name: String) {
        perform {
            repository.rename(drive.id, name)
            mutableBrowser.update { browser ->
                if (browser != null && browser.drive.id == drive.id) browser.copy(drive = browser.drive.copy(name = name.trim().take(100))) else browser
            }
        }
    }

    fun unbind(drive: CloudDrive) {
        perform {
            // Unbinding goes through the download manager; an open browser on that drive is then
            // closed.
            graph.downloads.unbind(drive.id)
            graph.telemetry.result(Event.CLOUD_UNBIND, null, "provider" to providerToken(drive.driveType))
            if (mutableBrowser.value?.drive?.id == drive.id) close()
        }
    }

    /**
     * The browser and selection are captured now, so later taps do not change what is queued; the
     * work runs inside graph.access.run with the CLOUD_DOWNLOAD reason.
     */
    fun download(nestId: String? = targetNest) {
        val current = mutableBrowser.value ?: return
        val selected = current.files.filter { current.selected.contains(it.id) }
        if (selected.isEmpty()) return
        perform {
            graph.access.run(AccessReason.CLOUD_DOWNLOAD) { DownloadAction(this, current, selected, nestId).run() }
        }
    }

    fun createNestAndDownload(name: String) {
        val current = mutableBrowser.value ?: return
        val selected = current.files.filter { current.selected.contains(it.id) }
        if (selected.isEmpty()) return
        // The new nest's name is trimmed and capped at 100 characters.
        val nest = Nest(name = name.trim().take(100))
        perform {
            graph.access.run(AccessReason.CLOUD_DOWNLOAD) { CreateNestAndDownloadAction(this, nest, current, selected).run() }
        }
    }

    fun pause(id: String) {
        perform { graph.downloads.pause(id) }
    }

    fun resume(id: String) {
        perform { graph.access.run(AccessReason.CLOUD_DOWNLOAD) { ResumeAction(this, id).run() } }
    }

    /**
     * A tap on a task without a comic: an active task pauses, a paused or failed one resumes.
     */
    fun taskAction(task: DownloadTask) {
        // Any other state is ignored.
        when (task.state) {
            "waiting", "downloading" -> pause(task.id)
            "paused", "failed" -> resume(task.id)
        }
    }

    fun cancel(id: String) {
        perform { graph.downloads.cancel(id) }
    }

    fun clearCompleted() {
        perform { graph.downloads.clearCompleted() }
    }

    /**
     * Same as clearCompleted.
     */
    fun clearDownloads() = clearCompleted()

    /**
     * Exposes the private mapping below to other code in the module.
     */
    internal fun safeMessage(error: Exception): String = error.safeMessage()

    /**
     * CloudError and AccountError show their own message, with a fixed fallback when it is null;
     * any other exception gets a fixed generic text, so raw exception messages are never shown.
     */
    private fun Exception.safeMessage(): String = when (this) {
        is CloudError -> message ?: "网盘操作失败，请重试"
        is AccountError -> message ?: "账号服务暂不可用"
        else -> "网盘操作失败，请重试"
    }
}
