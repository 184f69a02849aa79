/*
 * Stops the device via the selected client, setting the shared flag to whether that succeeded; a
 * null client counts as failure.
 */
package com.galtedex.app

import kotlin.jvm.internal.Ref

private class StopSelected(
    private val stopped: Ref.BooleanRef,
    private val selected: Ref.ObjectRef<DlnaClient>,
    private val device: DlnaDevice
) {
    suspend operator fun invoke() {
        stopped.element = runCatching { selected.element!!.stop(device) }.isSuccess
    }
}
