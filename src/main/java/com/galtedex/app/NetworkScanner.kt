/*
 * Discovers devices on the given network: a UDP socket bound to that network runs a discovery
 * search, and each reported location is fetched in its own child coroutine. Parsed devices are
 * merged into the controller's state on the main thread. The scan returns only after every
 * launched fetch finishes.
 */
package com.galtedex.app

import android.net.Network
import java.net.DatagramSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

internal class NetworkScanner(private val network: Network, private val controller: CastController) {
    suspend operator fun invoke() = coroutineScope {
        // Caps concurrent description fetches at four; further launched fetches wait in acquire.
        val slots = Semaphore(4)
        DatagramSocket().use { socket ->
            network.bindSocket(socket)
            DlnaDiscovery.search(
                socket = socket,
                checkActive = { ensureActive() },
                found = { location ->
                    launch {
                        slots.acquire()
                        try {
                            val device = try {
                                DlnaProtocol.device(controller.http(network).request(location), location)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so scanning stops; any other failure
                                // just skips this location.
                                throw e
                            } catch (e: Exception) {
                                null
                            }
                            device?.let {
                                withContext(Dispatchers.Main) {
                                    // Deduplicates by id, keeping the entry already in the list,
                                    // then sorts by name.
                                    controller.change { copy(devices = (devices + it).distinctBy(DlnaDevice::id).sortedBy(DlnaDevice::name)) }
                                }
                            }
                        } finally {
                            slots.release()
                        }
                    }
                }
            )
        }
    }
}
