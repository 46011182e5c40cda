package com.ralmeria.securevault

/** A labelled username + password pair with its URL. */
internal data class Login(val name: String, val username: String, val password: String, val url: String)
