/*
 * Pairs a renderer's identity with its transport and optional volume service.
 */
package com.galtedex.app

data class DlnaDevice(
    val id: String,
    val name: String,
    val transport: DlnaService,
    val rendering: DlnaService?
)
