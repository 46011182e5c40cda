package com.ralmeria.securevault

import com.ralmeria.securevault.stubs.AndroidKeyStoreStub
import com.ralmeria.securevault.stubs.VaultServerStub
import org.junit.rules.ExternalResource

/** Starts the server stand-in on a free loopback port, points TrpcClient at it and installs the keystore stand-in. */
class StubServerRule : ExternalResource() {
    lateinit var server: VaultServerStub

    override fun before() {
        AndroidKeyStoreStub.install()
        server = VaultServerStub()
        System.setProperty("securevault.baseUrl", server.baseUrl)
    }

    override fun after() {
        server.close()
        System.clearProperty("securevault.baseUrl")
    }
}
