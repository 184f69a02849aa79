package com.galtedex.app

import android.net.Network
import kotlinx.coroutines.coroutineScope

/**
 * A null result means nothing was found, and the controller is left unchanged.
 */
internal suspend fun discoverNetwork(net: Network, controller: CastController) = coroutineScope {
    val device = discoverNetworkScope(net)
    if (device != null) {
        controller.applyDeviceUpdate(device)
    }
}
