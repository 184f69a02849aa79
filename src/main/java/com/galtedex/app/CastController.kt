/*
 * Manages a DLNA casting session to a TV over the phone's Wi-Fi or Ethernet network, and publishes
 * every change as an immutable CastState through a StateFlow. discover runs a network scan under a
 * multicast lock. connect builds a client bound to the chosen network, loads and plays the media,
 * waits for the TV to confirm playback, optionally seeks, and then starts a polling loop. A mutex
 * makes the poll loop, user commands, connect, disconnect and close take turns at the TV, while
 * the busy flag in the state rejects overlapping user actions. After close, state updates are
 * ignored and the scope is cancelled once the current device, if any, has been told to stop.
 */
package com.galtedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CastController(context: Context) {
    private val appContext = context.applicationContext
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * SupervisorJob keeps one failing child, such as a scan, poll or command, from cancelling the
     * others. Launched coroutines start on the main thread, and blocking network calls are moved
     * off it with withContext(Dispatchers.IO).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(CastState())

    val state: StateFlow<CastState> = mutable.asStateFlow()
    /**
     * Set only after playback is confirmed, or kept after a failed stop so that the TV can still
     * be reached.
     */
    internal var client: DlnaClient? = null
    private var network: Network? = null
    /**
     * Expiry of the current media credential; each poll cycle after this instant shows a notice.
     */
    private var expiresAt: Instant? = null
    private var scanJob: Job? = null
    private var pollJob: Job? = null
    private var closed = false

    /**
     * After close this does nothing, so finally blocks that run late cannot publish state.
     */
    internal fun change(update: CastState.() -> CastState) { if (!closed) mutable.value = mutable.value.update() }

    /**
     * Returns null when no Wi-Fi or Ethernet network exists: discover reports that as an error,
     * and connect turns it into an IOException.
     */
    private fun wifi() = connectivity.allNetworks.firstOrNull { network ->
        connectivity.getNetworkCapabilities(network)?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } == true
    }

    /**
     * Sockets come from the network's socketFactory, so DLNA traffic is bound to that network
     * rather than to the default route.
     */
    internal fun http(network: Network) = DlnaHttp { network.socketFactory.createSocket() }

    fun discover() {
        // Ignored while a scan is running or while a connect or command holds busy.
        if (mutable.value.scanning || mutable.value.busy) return
        val selected = wifi()
        if (selected == null) {
            change { copy(error = "请先将手机与电视连接到同一个 Wi-Fi。") }
            return
        }
        change { copy(scanning = true, error = null, devices = emptyList()) }
        scanJob = scope.launch {
            val lock = appContext.getSystemService(WifiManager::class.java)!!
                .createMulticastLock("galtedex-dlna").apply { setReferenceCounted(false) }
            try {
                lock.acquire()
                withContext(Dispatchers.IO) { NetworkScanner(selected, this@CastController)() }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that stopDiscovery is not reported as a failed
                // search.
                throw cancelled
            } catch (_: Exception) {
                change { copy(error = "搜索未完成，请检查 Wi-Fi 和电视的投屏开关后重试。") }
            } finally {
                if (lock.isHeld) lock.release()
                // Runs on success, failure and cancellation alike, so scanning is always cleared.
                change { copy(scanning = false) }
            }
        }
    }

    fun stopDiscovery() { scanJob?.cancel() }

    suspend fun connect(
        device: DlnaDevice,
        startAt: Long,
        duration: Long,
        media: suspend () -> CastMedia
    ): Boolean {
        // Returns false without touching state when another action is running or the controller is
        // closed.
        if (mutable.value.busy || closed) return false
        // Snapshot used to restore the previous session if the attempt fails before anything
        // reaches the TV.
        val oldState = mutable.value
        var tentative: DlnaClient? = null
        var loadAttempted = false
        var oldStopped = false
        change { copy(busy = true, connecting = device.name, error = null, notice = null) }
        var connectionError: Exception? = null
        try {
            // The scan and poll are cancelled and joined so neither competes for the network or
            // the mutex during the switch.
            scanJob?.cancelAndJoin()
            pollJob?.cancelAndJoin()
            mutex.withLock {
                // Reuses the network of the live session; otherwise looks up Wi-Fi and throws when
                // there is none, sending the attempt to the failure path.
                val currentNetwork = network.takeIf { mutable.value.device != null } ?: wifi() ?: throw IOException()
                val deviceClient = DlnaClient(http(currentNetwork))
                // Held outside the lock so the failure path can stop the new device or keep this
                // client.
                tentative = deviceClient
                val selected = media()
                // A credential that expires within 30 seconds fails here with
                // IllegalArgumentException, before anything is sent to the TV, so an existing
                // session is restored.
                require(selected.expiresAt.isAfter(Instant.now().plusSeconds(30)))
                var resumed = true
                withContext(Dispatchers.IO) {
                    // The previous device is stopped first; oldStopped then blocks restoring the
                    // old session, because the TV no longer holds it.
                    mutable.value.device?.let { previous ->
                        deviceClient.stop(previous)
                        oldStopped = true
                    }
                    // Set before load, so a load that throws partway still counts as the TV
                    // possibly holding new media.
                    loadAttempted = true
                    deviceClient.load(device, selected.url, selected.title, selected.mime)
                    deviceClient.play(device)
                }
                // Wait up to ten checks for the TV to report playback.
                var confirmed = false
                // Each check waits 700 ms first, so ten checks spend 7 s in delays alone; once
                // confirmed, the remaining iterations do nothing.
                repeat(10) {
                    if (!confirmed) {
                        delay(700)
                        confirmed = withContext(Dispatchers.IO) { StateCheck(deviceClient, device)() }
                    }
                }
                if (!confirmed) throw DlnaFailure()
                // A failed seek is not fatal: resumed becomes false, which reports position 0,
                // disables seeking and shows a notice.
                if (startAt > 0) {
                    try {
                        withContext(Dispatchers.IO) { SeekTo(deviceClient, device, startAt)() }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        resumed = false
                    }
                }
                // Session fields are committed only after playback is confirmed.
                client = deviceClient
                network = currentNetwork
                expiresAt = selected.expiresAt
                change {
                    copy(
                        device = device, busy = false, connecting = null, playing = true,
                        position = if (resumed) startAt else 0L, duration = duration, volume = null,
                        notice = if (resumed) null else "电视未接受续播定位，已从片头播放。",
                        unreachable = false, canSeek = resumed, hasPosition = false, mediaKey = selected.mediaKey
                    )
                }
                // Called while the mutex is held, so the new loop's first withLock waits until
                // connect releases it.
                poll()
            }
            return true
        } catch (exception: Exception) { connectionError = exception }
        // Nothing new was sent and the old episode was not stopped, so the previous session is
        // restored with an error and its polling resumes.
        if (!loadAttempted && oldState.device != null && !oldStopped) {
            change {
                oldState.copy(
                    busy = false,
                    connecting = null,
                    error = "切换未完成，电视仍保留上一集。请重试选集，或结束投屏后在手机播放。"
                )
            }
            if (!closed) poll()
            if (connectionError is CancellationException) throw connectionError
            return false
        }
        // True when nothing was loaded; otherwise it becomes true only if stopping the new device
        // succeeds.
        var stopped = !loadAttempted
        if (loadAttempted && tentative != null) {
            // NonCancellable lets the stop run even when connect itself was cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                tentative?.let { deviceClient ->
                    runCatching { deviceClient.stop(device) }.onSuccess { stopped = true }
                }
            }
        }
        // If the stop failed, the TV may still be playing, so the client and a network are kept
        // for polling and disconnect.
        if (!stopped) {
            client = tentative
            network = network ?: wifi()
        }
        // Example: load succeeded, confirmation timed out and stop threw, so the device is kept as
        // unreachable with the interruption message; had stop succeeded, device would be null with
        // the generic DLNA error.
        change {
            val safeError = if (!stopped)
                "电视响应中断，请在电视上停止播放后断开。"
            else "投屏未成功。请确认电视已开启 DLNA，且支持此视频格式和 HTTPS 播放。"
            copy(
                busy = false, connecting = null, unreachable = !stopped, error = safeError,
                device = if (stopped) null else device
            )
        }
        // The kept device is polled again, as the scan and poll were stopped for this attempt.
        if (!stopped && !closed) poll()
        if (connectionError is CancellationException) throw connectionError
        return false
    }

    private fun poll() {
        // Only one loop may run, so any earlier loop is cancelled first.
        pollJob?.cancel()
        pollJob = scope.launch {
            var failures = 0
            // Volume is queried once per loop; later cycles reuse the state's volume, which
            // volume() updates.
            var queriedVolume = false
            // Ends when the device is cleared or the job is cancelled.
            while (isActive && mutable.value.device != null) {
                try {
                    mutex.withLock {
                        val currentDevice = mutable.value.device
                        val currentClient = client
                        if (currentDevice != null && currentClient != null) {
                            expiresAt?.takeIf { it.isBefore(Instant.now()) }?.let {
                                change { copy(notice = "投屏凭证已到期。若电视停止播放，请切回手机后重新投屏。") }
                            }
                            val status = withContext(Dispatchers.IO) { pollStatus(currentClient, currentDevice) }
                            // Progress errors with code 401 or 501 count as unknown progress; any
                            // other error fails the whole cycle.
                            val current = runCatching {
                                withContext(Dispatchers.IO) { pollProgress(currentClient, currentDevice) }
                            }.getOrElse { exception ->
                                if (exception is DlnaFailure && exception.code in setOf(401, 501)) null else throw exception
                            }
                            val measuredVolume = if (queriedVolume) mutable.value.volume
                            else {
                                queriedVolume = true
                                try {
                                    // A failed volume query yields null and does not count as a
                                    // failure.
                                    withContext(Dispatchers.IO) { pollVolume(currentClient, currentDevice) }
                                } catch (cancelled: CancellationException) {
                                    throw cancelled
                                } catch (_: Exception) {
                                    null
                                }
                            }
                            failures = 0
                            // Position and duration keep their old values unless reported; error
                            // is cleared only when recovering from unreachable; canSeek can only
                            // turn false, so one unknown position disables seeking for the rest of
                            // the session.
                            change {
                                copy(
                                    playing = status == "PLAYING",
                                    position = if (current?.known == true) current.position else position,
                                    duration = current?.duration?.takeIf { it > 0 } ?: duration,
                                    volume = measuredVolume,
                                    unreachable = false,
                                    error = if (unreachable) null else error,
                                    canSeek = canSeek && current?.known == true,
                                    hasPosition = current?.known == true
                                )
                            }
                        }
                    }
                } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
                    // Example: three failed cycles in a row, about 6 s of delays, mark the device
                    // unreachable while polling keeps retrying.
                    failures += 1
                    if (failures >= 3) change {
                        copy(unreachable = true, error = "与电视的连接中断，正在尝试恢复。电视可能仍在播放。")
                    }
                }
                delay(2_000)
            }
        }
    }

    /**
     * busy is set before launching and cleared in finally. The device is read again under the
     * lock, because it may be cleared while waiting; a missing client throws and shows the generic
     * error.
     */
    private fun command(action: suspend (DlnaClient, DlnaDevice) -> Unit) {
        if (mutable.value.busy || mutable.value.device == null) return
        change { copy(busy = true, error = null) }
        scope.launch {
            try {
                mutex.withLock {
                    val currentDevice = mutable.value.device
                    if (currentDevice != null) action(requireNotNull(client), currentDevice)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // Codes 401, 710 and 711 map to the unsupported-operation message.
                change {
                    copy(
                        error = if (exception is DlnaFailure && exception.code in setOf(401, 710, 711))
                            "这台电视不支持此操作。" else "电视未响应操作，请重试。"
                    )
                }
            } finally {
                change { copy(busy = false) }
            }
        }
    }

    /**
     * The target is taken from the state when the action runs, and the state changes only after
     * the device call succeeds.
     */
    fun toggle() = command { currentClient, currentDevice ->
        val nextPlaying = !mutable.value.playing
        withContext(Dispatchers.IO) { toggleDevice(nextPlaying, currentClient, currentDevice) }
        change { copy(playing = nextPlaying) }
    }

    /**
     * As with toggle, position is updated only after the TV accepts the seek.
     */
    fun seek(position: Long) = command { currentClient, currentDevice ->
        withContext(Dispatchers.IO) { seekDevice(currentClient, currentDevice, position) }
        change { copy(position = position) }
    }

    fun volume(value: Int) = command { currentClient, currentDevice ->
        withContext(Dispatchers.IO) { setVolume(currentClient, currentDevice, value) }
        change { copy(volume = value) }
    }

    /**
     * Returns the final position, or null when busy or when stopping failed; force skips the
     * PositionSaver step.
     */
    suspend fun disconnect(force: Boolean = false): Long? {
        if (mutable.value.busy) return null
        change { copy(busy = true) }
        return try {
            // The poll is stopped so it cannot republish state or hold the mutex during teardown.
            pollJob?.cancelAndJoin()
            mutex.withLock {
                val currentDevice = mutable.value.device
                val capturedPosition = mutable.value.position
                val finalPosition = if (currentDevice != null && !force) withContext(Dispatchers.IO) {
                    // The ref starts at the last known position; whatever it holds after
                    // PositionSaver runs is returned.
                    Ref.LongRef().apply { element = capturedPosition }.also { PositionSaver(it, this@CastController, currentDevice)() }.element
                } else capturedPosition
                // Resets to a fresh CastState that keeps only the discovered device list.
                change { CastState(devices = devices) }
                client = null
                network = null
                expiresAt = null
                finalPosition
            }
        } catch (cancelled: CancellationException) {
            // The caller gave up before the session was reset: it stays live, free and polled.
            change { copy(busy = false) }
            poll()
            throw cancelled
        } catch (_: Exception) {
            // The session is kept but marked unreachable, and polling restarts so it can recover.
            change {
                copy(
                    busy = false,
                    unreachable = true,
                    error = "无法确认电视已停止。请重试，或先在电视上停止播放后选择「仅断开连接」。"
                )
            }
            poll()
            null
        }
    }

    /**
     * Repeated calls return at once. Because closed is set first, every later change is ignored,
     * so the state stays as it was while the final stop runs under the mutex.
     */
    fun close() {
        if (closed) return
        closed = true
        scanJob?.cancel()
        pollJob?.cancel()
        scope.launch {
            try {
                mutex.withLock {
                    mutable.value.device?.let { device ->
                        withContext(Dispatchers.IO) { StopOnClose(this@CastController, device)() }
                    }
                }
            } finally { scope.cancel() }
        }
    }
}
