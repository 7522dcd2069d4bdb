/*
 * Browses the local network over DNS-SD for WebDAV, WebDAV-over-TLS and SMB services and publishes
 * resolved ones as a name-sorted StateFlow list. start holds a Wi-Fi multicast lock and registers
 * one discovery listener per service type. Found services are deduplicated by a "type|name" id,
 * queued, and resolved one at a time by resolveNext. Listener callbacks post their work to the
 * main looper. A generation counter, bumped by both start and stop, makes callbacks from an
 * earlier scan ignore themselves.
 */
package com.tordelix.android.clouddrivemanager

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkServiceDiscovery(
    context: Context
) {
    private val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    private val wifi =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as
            WifiManager

    /**
     * Listener callbacks post through this main-looper handler, so their changes to the queue, id
     * set and flags below happen on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val mutableServices =
        MutableStateFlow<List<DiscoveredNetworkService>>(emptyList())

    val services: StateFlow<List<DiscoveredNetworkService>> =
        mutableServices.asStateFlow()

    private val listeners =
        mutableListOf<NsdManager.DiscoveryListener>()

    /**
     * Services waiting for resolution in arrival order, each paired with its "type|name" id.
     */
    private val queue = ArrayDeque<Pair<String, NsdServiceInfo>>()
    /**
     * Ids found and not yet lost in the current scan; removing an id here also keeps a queued or
     * in-flight resolve for it from being published.
     */
    private val present = mutableSetOf<String>()
    private var active = false
    /**
     * Incremented by start and stop; each listener captures the value at start and drops callbacks
     * once it no longer matches.
     */
    private var generation = 0
    /**
     * True while one resolveService call is outstanding; resolveNext returns early until it
     * clears, so resolutions never overlap.
     */
    private var resolving = false
    /**
     * Stays null when creating or acquiring the lock threw; discovery still proceeds.
     */
    private var multicast: WifiManager.MulticastLock? = null

    fun start() {
        // A second start while running does nothing, so listeners are not registered twice.
        if (active) return

        active = true
        generation++
        mutableServices.value = emptyList()
        multicast = runCatching {
            wifi.createMulticastLock("mmreader-discovery")
                .apply {
                    // Not reference counted, so the single release in stop frees it however many
                    // times it was acquired.
                    setReferenceCounted(false)
                    acquire()
                }
        }.getOrNull()

        // For example, start sets generation to 1 and stop makes it 2, so a late onServiceFound
        // from the first scan sees 1 != 2 and returns.
        val scanGeneration = generation
        // Type ids: 2 WebDAV, 3 WebDAV over TLS, 4 SMB
        listOf(
            "_webdav._tcp." to
                CloudDriveKind.WEBDAV,
            "_webdavs._tcp." to
                CloudDriveKind.WEBDAV_HTTPS,
            "_smb._tcp." to
                CloudDriveKind.SMB
        ).forEach { (serviceType, _) ->
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(
                    type: String,
                    errorCode: Int
                ) {
                    // Failures are swallowed, and the other service types keep scanning.
                    runCatching {
                        manager.stopServiceDiscovery(this)
                    }
                }

                override fun onStopDiscoveryFailed(
                    type: String,
                    errorCode: Int
                ) = Unit

                override fun onDiscoveryStarted(type: String) = Unit

                override fun onDiscoveryStopped(type: String) = Unit

                override fun onServiceFound(info: NsdServiceInfo) {
                    handler.post {
                        if (
                            !active ||
                            scanGeneration != generation
                        ) {
                            return@post
                        }

                        val id =
                            "$serviceType|${info.serviceName}"

                        // add returns false for an id already seen, so repeated announcements do
                        // not queue duplicates.
                        if (present.add(id)) {
                            queue.add(id to info)
                            resolveNext(scanGeneration)
                        }
                    }
                }

                override fun onServiceLost(info: NsdServiceInfo) {
                    handler.post {
                        // This does not check active; stop bumps generation, so losses arriving
                        // after stop are dropped anyway.
                        if (scanGeneration != generation) {
                            return@post
                        }

                        val id =
                            "$serviceType|${info.serviceName}"

                        present.remove(id)
                        mutableServices.value =
                            mutableServices.value.filterNot {
                                it.id == id
                            }
                    }
                }
            }

            listeners += listener
            // Errors are swallowed; the listener stays in listeners, so stop still tries to stop
            // it.
            runCatching {
                manager.discoverServices(
                    serviceType,
                    NsdManager.PROTOCOL_DNS_SD,
                    listener
                )
            }
        }
    }

    /**
     * Returns early while a resolve is pending, the queue is empty, or the scan is stale or
     * inactive; otherwise it starts one resolve whose completion calls this again, draining one
     * entry per call.
     */
    private fun resolveNext(scanGeneration: Int) {
        if (
            !active ||
            scanGeneration != generation ||
            resolving ||
            queue.isEmpty()
        ) {
            return
        }

        val (id, info) = queue.removeFirst()
        resolving = true

        val resolveListener = object : NsdManager.ResolveListener {
            private fun finished(resolved: NsdServiceInfo?) {
                handler.post {
                    // Leaves resolving alone: stop already reset it, and a newer scan may own the
                    // flag.
                    if (scanGeneration != generation) return@post
                    resolving = false

                    if (
                        active &&
                        resolved != null &&
                        present.contains(id)
                    ) {
                        // The kind comes from the id prefix, e.g. "_webdavs._tcp.|NAS" maps to
                        // WEBDAV_HTTPS; ids with neither the SMB nor the webdavs prefix fall back
                        // to WEBDAV.
                        val typeId = when {
                            id.startsWith("_smb") ->
                                CloudDriveKind.SMB

                            id.startsWith("_webdavs") ->
                                CloudDriveKind.WEBDAV_HTTPS

                            else ->
                                CloudDriveKind.WEBDAV
                        }

                        val host =
                            resolved.host?.hostAddress

                        // A resolved service without a host address is not published.
                        if (host != null) {
                            // Decodes the TXT "path" attribute as UTF-8; a missing or blank value
                            // becomes "/".
                            val path =
                                resolved.attributes["path"]
                                    ?.let {
                                        String(
                                            it,
                                            Charsets.UTF_8
                                        )
                                    }
                                    ?.takeIf(
                                        String::isNotBlank
                                    )
                                    ?: "/"

                            // Drops any older entry with this id, appends the new one and re-sorts
                            // by name, assigning a new list so collectors see the change.
                            mutableServices.value =
                                (mutableServices.value
                                    .filterNot { it.id == id } +
                                    DiscoveredNetworkService(
                                        id,
                                        resolved.serviceName,
                                        typeId,
                                        host,
                                        resolved.port,
                                        path
                                    ))
                                    .sortedBy { it.name }
                        }
                    }

                    // Also runs after a failed or skipped resolve, so one bad service does not
                    // stall the queue.
                    resolveNext(scanGeneration)
                }
            }

            override fun onResolveFailed(
                info: NsdServiceInfo,
                errorCode: Int
            ) {
                finished(null)
            }

            override fun onServiceResolved(info: NsdServiceInfo) =
                finished(info)
        }

        try {
            @Suppress("DEPRECATION")
            manager.resolveService(info, resolveListener)
        } catch (e: Exception) {
            // A synchronous throw resets the flag and moves to the next entry straight away.
            resolving = false
            resolveNext(scanGeneration)
        }
    }

    fun stop() {
        active = false
        // Invalidates posted callbacks and in-flight resolves from the scan being stopped.
        generation++
        queue.clear()
        present.clear()
        resolving = false

        listeners.forEach { listener ->
            runCatching {
                manager.stopServiceDiscovery(listener)
            }
        }

        listeners.clear()
        runCatching {
            // Releases only if still held; errors are ignored.
            multicast?.takeIf { it.isHeld }?.release()
        }
        multicast = null
        mutableServices.value = emptyList()
    }
}
