/*
 * Sealed interface whose implementations must share this module and package.
 */
package com.ralmeria.securevault

sealed interface VaultContent {
    fun toJson(): String
}
