/*
 * Stores the device's known playback position into the shared reference, ignoring read failures,
 * then stops the device, throwing if the controller has no client.
 */
package com.galtedex.app

import kotlin.jvm.internal.Ref

internal class PositionSaver(
    private val at: Ref.LongRef,
    private val controller: CastController,
    private val device: DlnaDevice
) {
    suspend operator fun invoke() {
        try {
            controller.client?.position(device)?.takeIf { it.known }?.position?.let { at.element = it }
        } catch (e: Exception) {
        }
        requireNotNull(controller.client).stop(device)
    }
}
