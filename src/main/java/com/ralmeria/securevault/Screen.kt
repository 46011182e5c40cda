package com.ralmeria.securevault

/** The screens VaultViewModel navigates between. */
enum class Screen { AUTH, UNLOCK, RECOVERY_DISPLAY, VAULT_LIST, SETTINGS, ADD_ITEM }
