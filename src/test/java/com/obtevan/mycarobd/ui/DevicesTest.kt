/*
 * Connects from the Devices screen by each route a user can take, then checks the view model's
 * Connection state. The Wi-Fi tests type an address into the screen's one text field. They run
 * against loopback sockets: Elm327Adapter as a working adapter, a port with no listener, and a
 * listener whose full backlog keeps the app's connect pending.
 */
package com.obtevan.mycarobd.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtevan.mycarobd.Connection
import com.obtevan.mycarobd.ObdViewModel
import com.obtevan.mycarobd.bt.LinkKind
import com.obtevan.mycarobd.obd.Pids
import com.obtevan.mycarobd.startApp
import com.obtevan.mycarobd.vm
import com.obtevan.mycarobd.waitForText
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Elm327Adapter

/** Connecting from the Devices screen: Wi-Fi to the stand-in adapter, the demo adapter, a failed connect. */
@RunWith(AndroidJUnit4::class)
class DevicesTest {
    @get:Rule val compose = startApp()

    /**
     * Opens the Wi-Fi form and replaces whatever the field holds with address.
     */
    private fun typeWifiAddress(address: String) {
        compose.onNodeWithText("Wi-Fi adapter").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(address)
    }

    @Test fun wifiConnectsToTheAdapterAndRemembersIt() {
        // serveTcp binds a free loopback port, and use closes it when the test ends.
        Elm327Adapter.serveTcp().use { adapter ->
            val address = "127.0.0.1:${adapter.localPort}"
            typeWifiAddress(address)
            compose.onNodeWithText("Connect").performClick()
            compose.waitUntil(20_000) { compose.vm.readings.value[Pids.SPEED.id]?.value != null }
            compose.waitForText("km/h", substring = true)
            val live = compose.vm.connection.value as Connection.Live
            assertEquals(LinkKind.WIFI, live.link)
            assertEquals("ELM327 v1.5", live.adapter)
            compose.vm.disconnect()
            // Kept for the next start.
            assertEquals(address, ObdViewModel(compose.activity.application).wifiAddress)
        }
    }

    @Test fun aBlankAddressKeepsConnectDisabled() {
        // An address of only spaces counts as no address.
        typeWifiAddress("  ")
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:35000")
        compose.onNodeWithText("Connect").assertIsEnabled()
    }

    @Test fun aFailedConnectSaysWhy() {
        // Binding port 0 picks a free port.
        val port = ServerSocket(0).use { it.localPort } // nothing listens there now
        typeWifiAddress("127.0.0.1:$port")
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("Could not connect: No OBD adapter answering at 127.0.0.1:$port", substring = true)
        assertEquals(Connection.Failed::class, compose.vm.connection.value::class)
        // Once the connect has failed there is nothing to cancel.
        compose.onNodeWithText("Cancel").assertDoesNotExist()
    }

    @Test fun aCancelledWifiConnectClosesItsSocket() {
        // The adapter's backlog is full, so the app's connect waits until the test takes one off.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { adapter ->
            val queued = mutableListOf<Socket>()
            // Fills the backlog of one. Connects succeed until one times out after 300 ms, and
            // that socket is closed.
            while (true) {
                val socket = Socket()
                try { socket.connect(adapter.localSocketAddress, 300) } catch (_: IOException) { socket.close(); break }
                queued += socket
            }
            typeWifiAddress("127.0.0.1:${adapter.localPort}")
            compose.onNodeWithText("Connect").performClick()
            compose.waitForText("Connecting…")
            compose.onNodeWithText("Cancel").performClick()
            // Accepts the queued sockets and then the app's, which is told apart because its port
            // is not the local port of any queued socket.
            val app = generateSequence { adapter.accept() }.first { it.port !in queued.map(Socket::getLocalPort) }
            app.soTimeout = 5_000
            // read returns -1 once the app has closed its end. The 5 s timeout keeps a socket that
            // is still open from blocking the test forever.
            assertEquals(-1, app.getInputStream().read())
            queued.forEach(Socket::close)
        }
    }

    @Test fun demoAdapterConnectsAndCanBeCancelled() {
        compose.onNodeWithText("Demo adapter").performClick()
        compose.waitForText("Connecting…")
        // While connecting, the demo button is disabled. Cancelling enables it again and returns
        // the connection to Idle.
        compose.onNodeWithText("Demo adapter").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Demo adapter").assertIsEnabled()
        assertEquals(Connection.Idle, compose.vm.connection.value)
        compose.onNodeWithText("Demo adapter").performClick()
        // A second try goes through to the dashboard.
        compose.waitForText("rpm", substring = true, ms = 20_000)
    }
}
