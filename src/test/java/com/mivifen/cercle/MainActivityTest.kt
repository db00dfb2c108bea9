/*
 * Launches MainActivity under Robolectric with a chosen relay base and checks its texts twice:
 * once against a running RelayStub and once against a port where nothing listens.
 */
package com.mivifen.cercle

import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import relay.RelayStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun textsWith(base: String): List<String> {
        // The base is written through a separate Session before the activity starts, so the
        // activity's own Session finds it.
        Session(RuntimeEnvironment.getApplication()).apiBase = base
        return Start.texts(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @Test
    fun showsIdentityAndRelayStatus() {
        val stub = RelayStub().start()
        val texts = try { textsWith(stub.base) } finally { stub.stop() }
        assertTrue(texts.any { it.matches(Regex("[0-9a-f]{64}")) })
        assertTrue(texts.any { it.split(" ").size == 24 })
        assertTrue("relais : ok" in texts)
    }

    @Test
    fun showsNetworkErrorWithoutRelay() {
        // Binding and closing a socket leaves a free port with no listener, so the health call
        // fails with the network error text.
        val closed = ServerSocket(0).use { it.localPort }
        assertTrue("réseau" in textsWith("https://localhost:$closed/api/v1"))
    }
}
