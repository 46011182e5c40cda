package com.ralmeria.securevault

/** The types of vault item. */
enum class ItemKind { PASSWORD, NOTE, TOTP }
