/*
 * Login state; loggedIn is true exactly when userId is non-null.
 */
package com.galtedex.app

data class AccountState(val userId: String? = null, val phone: String? = null, val ready: Boolean = false) {
    val loggedIn get() = userId != null
}
