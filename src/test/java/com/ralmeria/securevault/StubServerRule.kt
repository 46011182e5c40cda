package com.ralmeria.securevault

import androidx.lifecycle.ViewModelProvider
import com.ralmeria.securevault.stubs.AndroidKeyStoreStub
import com.ralmeria.securevault.stubs.VaultServerStub
import org.junit.rules.ExternalResource

/**
 * Starts the server stand-in on a free loopback port, points TrpcClient at it and installs the
 * keystore stand-in. It also forgets the AndroidViewModelFactory that lifecycle keeps in a static
 * field, which would otherwise hand the previous test's Application to the next VaultViewModel.
 */
class StubServerRule : ExternalResource() {
    lateinit var server: VaultServerStub

    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStub.install()
        server = VaultServerStub()
        System.setProperty("securevault.baseUrl", server.baseUrl)
    }

    override fun after() {
        server.close()
        System.clearProperty("securevault.baseUrl")
    }
}
