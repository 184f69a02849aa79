package com.galtedex.app

/**
 * Defaults describe an idle cast with no device, nothing playing, and seeking allowed until
 * reported otherwise.
 */
data class CastState(
    val devices: List<DlnaDevice> = emptyList(),
    val scanning: Boolean = false,
    val device: DlnaDevice? = null,
    val busy: Boolean = false,
    val connecting: String? = null,
    val playing: Boolean = false,
    val position: Long = 0,
    val duration: Long = 0,
    val volume: Int? = null,
    val error: String? = null,
    val notice: String? = null,
    val unreachable: Boolean = false,
    val canSeek: Boolean = true,
    val hasPosition: Boolean = false,
    val mediaKey: String? = null,
    /** A diagnostic line for the sheet's footer; nothing sets it yet, so the footer shows the device count. */
    val diag: String? = null
)
