/*
 * IOException for failed DLNA commands, optionally carrying a numeric code.
 */
package com.galtedex.app

import java.io.IOException

class DlnaFailure(
    val code: Int? = null
) : IOException("DLNA command failed")
