/*
 * Drives the token screen through connect and disconnect under Robolectric against FakeBackend.
 * connectedScreen performs the whole happy path: server list loaded, token typed, VPN permission
 * granted. The tests then compare the requests FakeBackend recorded with what goBackend was told:
 * tunnel state, config and pushed settings.
 */
package com.wireguard.android

import android.app.Activity
import android.content.Intent
import com.wireguard.android.backend.Tunnel
import java.util.Base64
import org.bouncycastle.math.ec.rfc7748.X25519
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val backend = FakeBackend()

    @Before fun startBackend() = backend.start()

    @After fun stopBackend() = backend.stop()

    /**
     * The wait for two servers comes first so that a server is already selected when connect is
     * pressed. The first click only asks for VPN permission, and the tunnel comes up after that
     * result is delivered.
     */
    private fun connectedScreen() = launch().also { screen ->
        val b = screen.binding
        waitUntil("the server list") { b.serverListContainer.childCount == 2 }
        b.tokenInput.setText(VALID_TOKEN)
        b.connectButton.performClick()
        val permission = shadowOf(screen.get()).nextStartedActivityForResult.intent
        // A null prepare result makes VpnService.prepare report that no consent dialog is needed,
        // so connecting continues past that check.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(screen.get()).receiveResult(permission, Activity.RESULT_OK, Intent())
        waitUntil("the tunnel up", { b.statusText.text }) { b.statusText.text.toString() == "Connected" }
    }

    @Test
    fun job10_connectBringsTheTunnelUpWithTheGeneratedKey() {
        val b = connectedScreen().binding
        assertEquals("Disconnect", b.connectButton.text.toString())
        assertEquals(color(R.color.vader_status_connected), b.statusIndicator.backgroundTintList!!.defaultColor)
        val verify = backend.bodies("/api/token/verify").single()
        assertEquals(VALID_TOKEN, verify.getString("token"))
        // Frankfurt is the target because it is the server selected by default, the first one
        // listed.
        assertEquals("fra.vpn.test", verify.getString("target_server"))
        val publicKey = verify.getString("public_key")
        // A 32-byte key in padded Base64 is 44 characters: 32 bytes make 10 full groups of 3 plus
        // 2 bytes left over, which gives 11 groups of 4.
        assertEquals(44, publicKey.length)

        assertEquals(Tunnel.State.UP, goBackend.states["vader-demo"])
        val privateKey = goBackend.configs["vader-demo"]!!.interfaceSection["PrivateKey"]!!
        // The public key derived from the private key in the tunnel config must equal the one
        // sent, so both belong to one key pair. The next check shows the private half appears in
        // no request body.
        val derived = ByteArray(32).also { X25519.generatePublicKey(Base64.getDecoder().decode(privateKey), 0, it, 0) }
        assertEquals(publicKey, Base64.getEncoder().encodeToString(derived))
        assertTrue(backend.requests.none { privateKey in it.second })

        val redeem = backend.bodies("/api/token/redeem").single()
        assertEquals(publicKey, redeem.getString("public_key"))
        assertEquals("10.66.0.2/32", redeem.getString("allowed_ips"))
        assertEquals(true, goBackend.settings["pihole_enabled"])
        assertEquals("10.66.0.53", goBackend.settings["pihole_dns"])
        assertEquals(false, goBackend.settings["socks5_enabled"])
        assertTrue(stored { piholeEnabled })
        waitUntil("the usage refreshed") { backend.requests.last().first == "/api/token/status" }
    }

    @Test
    fun job10_refusedPermissionMakesNoRequest() {
        val screen = launch()
        screen.binding.tokenInput.setText(VALID_TOKEN)
        screen.binding.connectButton.performClick()
        val permission = shadowOf(screen.get()).nextStartedActivityForResult.intent
        shadowOf(screen.get()).receiveResult(permission, Activity.RESULT_CANCELED, null)
        waitUntil("the refusal toast") { ShadowToast.getTextOfLatestToast() == "VPN permission not authorized" }
        assertTrue(backend.bodies("/api/token/verify").isEmpty())
        assertEquals("Idle", screen.binding.statusText.text.toString())
    }

    @Test
    fun job10_failuresShowTheirReasonAndAllowRetry() {
        ShadowVpnService.setPrepareResult(null)
        val b = launch().binding
        b.tokenInput.setText(VALID_TOKEN)
        // Each answer makes connect fail at a different check. The config strings use an escaped
        // backslash, so the JSON body carries \n escapes that the app turns into line breaks.
        val cases = listOf(
            json("""{"valid": false, "reason": "Token has expired"}""") to "Token has expired",
            json("""{"valid": true}""") to "Backend response missing enrollment rules.",
            json("""{"valid": true, "rules": {"allowed_ips": "10.66.0.2/32"}}""") to "Token metadata missing device_config payload.",
            verified(config = " ") to "WireGuard config payload is empty.",
            json("""{"valid": true, "rules": {"device_config": {"configs": [{"config": "$CONFIG"}]}}}""") to
                "Allowed IPs missing from backend payload.",
            verified(config = "[Interface]\\nPrivateKey = REPLACE_WITH_PRIVATE_KEY\\n[Route]\\nTable = off") to
                "Unknown section [Route] on line 3",
        )
        // Reusing one screen for every case shows that after each failure the button is back to
        // Connect and can be pressed again.
        for ((answer, reason) in cases) {
            backend.answers["/api/token/verify"] = answer
            b.connectButton.performClick()
            waitUntil(reason, { b.statusText.text }) { b.statusText.text.toString() == reason }
            assertEquals(color(R.color.vader_status_dropped), b.statusText.currentTextColor)
            assertEquals("Connect", b.connectButton.text.toString())
        }
        // Only one of the six failures gets as far as the redeem call, and none leaves a tunnel in
        // goBackend.
        assertEquals(1, backend.bodies("/api/token/redeem").size)
        assertFalse(goBackend.states.containsKey("vader-demo"))

        // With the server stopped the request itself fails, and that is reported as the network
        // message rather than as a backend error.
        backend.stop()
        b.connectButton.performClick()
        waitUntil("the network message", { b.statusText.text }) {
            b.statusText.text.toString() == "Unable to reach the VaderVPN backend. Check connectivity and try again."
        }
    }

    @Test
    fun job11_disconnectBringsTheTunnelDown() {
        val b = connectedScreen().binding
        // Counted before the click, so the final wait shows that disconnecting also asks for fresh
        // usage.
        val statusRequests = backend.bodies("/api/token/status").size
        b.connectButton.performClick()
        waitUntil("idle") { b.statusText.text.toString() == "Idle" }
        assertEquals(Tunnel.State.DOWN, goBackend.states["vader-demo"])
        assertEquals("Connect", b.connectButton.text.toString())
        waitUntil("the usage refreshed") { backend.bodies("/api/token/status").size > statusRequests }
    }
}
