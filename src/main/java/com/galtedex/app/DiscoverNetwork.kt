package com.galtedex.app

import android.net.Network
import java.net.DatagramSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

/**
 * A null result means nothing was found, and the controller is left unchanged.
 */
internal suspend fun discoverNetwork(net: Network, controller: CastController) = coroutineScope {
    val device = discoverNetworkScope(net)
    if (device != null) {
        controller.applyDeviceUpdate(device)
    }
}

/**
 * NetworkScanner's smaller twin: one search window on the network, descriptions fetched one at a
 * time, and the first device that answers is kept.
 */
private fun CoroutineScope.discoverNetworkScope(net: Network): DlnaDevice? {
    var first: DlnaDevice? = null
    DatagramSocket().use { socket ->
        net.bindSocket(socket)
        DlnaDiscovery.search(socket, checkActive = { ensureActive() }) { location ->
            if (first == null) first = runCatching {
                DlnaProtocol.device(DlnaHttp { net.socketFactory.createSocket() }.request(location), location)
            }.getOrNull()
        }
    }
    return first
}

/** Adds the device to the list, one entry per id, sorted by name. */
private fun CastController.applyDeviceUpdate(device: DlnaDevice) =
    change { copy(devices = (devices + device).distinctBy(DlnaDevice::id).sortedBy(DlnaDevice::name)) }
