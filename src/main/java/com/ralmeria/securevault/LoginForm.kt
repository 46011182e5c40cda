package com.ralmeria.securevault

import android.view.autofill.AutofillId

/**
 * The fields found to fill or save, with the page's web domain and the app's package.
 */
data class LoginForm(
    val usernameId: AutofillId?,
    val passwordId: AutofillId?,
    val webDomain: String?,
    val pkg: String?
)
