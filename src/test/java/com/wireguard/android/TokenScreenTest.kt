/*
 * Screen tests for the token activity, one per numbered job, each with its own FakeBackend started
 * before the test and stopped after it. Every test launches a fresh screen and acts on its views.
 * It then waits for the effect in stored settings, in recorded requests or in goBackend's
 * settings; relaunch checks that what was stored comes back on a new screen.
 */
package com.wireguard.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import com.google.android.material.button.MaterialButton
import com.wireguard.android.util.UserKnobs
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TokenScreenTest {
    private val backend = FakeBackend()

    @Before fun startBackend() = backend.start()

    @After fun stopBackend() = backend.stop()

    /**
     * Counts calls to the usage endpoint, to check when the screen polls and when it holds back.
     */
    private fun statusRequests() = backend.requests.count { it.first == "/api/token/status" }

    @Test
    fun job1_screenOpensIdleWithConnectAndSocksSwitchesOff() {
        val screen = launch()
        val b = screen.binding
        // Confirms the manifest's Application runs; the companion getters used by the helpers
        // depend on it.
        assertEquals("com.wireguard.android.Application", Application.get().javaClass.name)
        assertEquals("", screen.get().supportActionBar!!.title?.toString().orEmpty())
        assertEquals("Idle", b.statusText.text.toString())
        assertEquals(color(R.color.vader_status_idle), b.statusIndicator.backgroundTintList!!.defaultColor)
        // Connect is disabled while no token has been entered.
        assertFalse(b.connectButton.isEnabled)
        // All three SOCKS switches start off and cannot be turned on.
        listOf(b.socksSwitch, b.socksRouteToVpnSwitch, b.vpnRouteToSocksSwitch).forEach {
            assertFalse(it.isChecked)
            assertFalse(it.isEnabled)
        }
        // The screen loads servers on its own at launch, and the two entries come from the default
        // SERVERS answer.
        waitUntil("the server list") { b.serverListContainer.childCount == 2 }
    }

    @Test
    fun job2_typedTokenIsStoredLoadsUsageAndPolls() {
        val screen = launch()
        val b = screen.binding
        // A token this short is stored but does not trigger a usage request, and the card says the
        // status is unavailable.
        b.tokenInput.setText("short-token")
        waitUntil("the short token stored") { stored { accessToken } == "short-token" }
        assertEquals(0, statusRequests())
        assertEquals("Token status unavailable", b.tokenUsageSummary.text.toString())

        b.tokenInput.setText(VALID_TOKEN)
        // Sizes go through the platform formatter, so the expected text matches whatever units the
        // test locale produces.
        val size = { bytes: Long -> Formatter.formatShortFileSize(screen.get(), bytes) }
        // The order is remaining, used, total, taken from the default answer's 2000000, 1000000
        // and 3000000 bytes.
        val summary = "${size(2000000)} remaining / ${size(1000000)} used / ${size(3000000)} total"
        waitUntil("the usage card") { b.tokenUsageSummary.text.toString() == summary }
        assertEquals("Status: active · Expires: 2027-06-30", b.tokenUsageDetail.text.toString())
        waitUntil("the token stored") { stored { accessToken } == VALID_TOKEN }
        val requests = statusRequests()
        // Advancing the looper clock five minutes must produce exactly one more usage request,
        // which is the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitUntil("the 5-minute poll") { statusRequests() == requests + 1 }

        // Clearing the field removes the stored token rather than storing an empty string.
        b.tokenInput.setText("")
        waitUntil("the token cleared") { stored { accessToken } == null }
        b.tokenInput.setText(VALID_TOKEN)
        waitUntil("the token stored again") { stored { accessToken } == VALID_TOKEN }
        // A new screen fills the field from the stored token.
        val again = screen.relaunch().binding
        waitUntil("the token restored") { again.tokenInput.text.toString() == VALID_TOKEN }
    }

    @Test
    fun job3_importedTokenFileIsExtractedOrRejected() {
        val screen = launch()
        val b = screen.binding
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "token.json")
        // Answers the picker the screen opens with ACTION_OPEN_DOCUMENT by returning the file
        // written here as the chosen document.
        fun import(contents: String) {
            file.writeText(contents)
            b.importTokenButton.performClick()
            val request = shadowOf(screen.get()).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        import("""{"device": {"access_token": "$VALID_TOKEN"}}""")
        // In this file the token sat under access_token inside a nested object.
        waitUntil("the success toast") { ShadowToast.getTextOfLatestToast() == "Token imported" }
        assertEquals(VALID_TOKEN, b.tokenInput.text.toString())
        assertEquals(VALID_TOKEN, stored { accessToken })

        import("no token in here")
        // A file with no token shows an error toast and keeps the token already in the field.
        waitUntil("the invalid toast") { ShadowToast.getTextOfLatestToast() == "No valid token found in the file" }
        assertEquals(VALID_TOKEN, b.tokenInput.text.toString())
    }

    @Test
    fun job4_typedProxyIsStoredAndRestored() {
        val screen = launch()
        val field = screen.binding.proxyInput
        "socks5://127.0.0.1:1080 ".forEach { key ->
            field.append(key.toString())
            // Each character is followed by 100 ms of looper time, as separate keystrokes would
            // arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        waitUntil("the proxy stored") { stored { proxy } == "socks5://127.0.0.1:1080" }
        // After three more seconds the field still shows the trailing space: only the stored copy
        // is trimmed, and the text in the field is not rewritten.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("socks5://127.0.0.1:1080 ", field.text.toString())
        assertEquals("socks5://127.0.0.1:1080", stored { proxy })
        val again = screen.relaunch().binding
        waitUntil("the proxy restored") { again.proxyInput.text.toString() == "socks5://127.0.0.1:1080" }
        // A blank proxy removes the stored value.
        again.proxyInput.setText("  ")
        waitUntil("the proxy cleared") { stored { proxy } == null }
    }

    @Test
    fun job5_socksSwitchesStayOffAndStoreFalse() {
        // Both flags are stored as true before launch, so turning them off can only be the
        // screen's doing.
        runBlocking {
            UserKnobs.setSocks5Enabled(true)
            UserKnobs.setSocks5OrientationVpnToSocks5(true)
        }
        val b = launch().binding
        // The switches are forced on by code; the screen turns them back off and stores false.
        b.vpnRouteToSocksSwitch.isChecked = true
        b.socksSwitch.isChecked = true
        waitUntil("the flags stored false") { !stored { socks5Enabled } && !stored { socks5OrientationVpnToSocks5 } }
        // The screen pushes both flags to goBackend as well as to the preferences.
        waitUntil("the backend told") { goBackend.settings["socks5_orientation_vpn_to_socks"] == false }
        assertEquals(false, goBackend.settings["socks5_enabled"])
        assertFalse(b.socksSwitch.isChecked)
        assertFalse(b.vpnRouteToSocksSwitch.isChecked)
    }

    @Test
    fun job6_piHoleSwitchIsStoredPushedAndRestored() {
        val screen = launch()
        screen.binding.piHoleSwitch.isChecked = true
        // The switch value is stored and pushed to goBackend as pihole_enabled.
        waitUntil("Pi-hole stored") { stored { piholeEnabled } }
        assertEquals(true, goBackend.settings["pihole_enabled"])
        val again = screen.relaunch().binding
        waitUntil("Pi-hole restored") { again.piHoleSwitch.isChecked }
    }

    @Test
    fun job7_refreshTokenStatusShowsBusyAndErrors() {
        val screen = launch()
        val b = screen.binding
        // abc-123 is too short to query, so refresh answers with a prompt for a complete token.
        b.tokenInput.setText("abc-123")
        waitUntil("the short token stored") { stored { accessToken } == "abc-123" }
        b.refreshTokenStatusButton.performClick()
        waitUntil("the short token error") {
            b.tokenUsageDetail.text.toString() == "Enter a complete token to load bandwidth status."
        }

        b.tokenInput.setText(VALID_TOKEN)
        waitUntil("the usage card") { b.tokenUsageDetail.text.startsWith("Status: active") }
        // A 502 delayed by 500 ms keeps the request open long enough to observe the busy state.
        backend.answers["/api/token/status"] = json("""{"error": "quota service down"}""")
            .setResponseCode(502).setHeadersDelay(500, TimeUnit.MILLISECONDS)
        b.refreshTokenStatusButton.performClick()
        // Runs only what is due now, so the delayed response has not arrived yet.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(b.refreshTokenStatusButton.isEnabled)
        assertEquals("Connecting…", b.refreshTokenStatusButton.text.toString())
        // The backend's error field appears at the end of the detail line in the failure colour,
        // and the button is usable again afterwards.
        waitUntil("the backend error") { b.tokenUsageDetail.text.endsWith("Backend error: quota service down") }
        assertEquals(color(R.color.vader_status_dropped), b.tokenUsageDetail.currentTextColor)
        assertTrue(b.refreshTokenStatusButton.isEnabled)
        assertEquals("Refresh", b.refreshTokenStatusButton.text.toString())
    }

    @Test
    fun job8and9_serversSortedSelectedAndRefreshed() {
        val screen = launch()
        val b = screen.binding
        waitUntil("the server list") { b.serverListContainer.childCount == 2 }
        val buttons = { (0 until 2).map { b.serverListContainer.getChildAt(it) as MaterialButton } }
        // Frankfurt is listed before Paris although it comes second in the answer, and its load of
        // 12.5 is shown rounded to 13%.
        assertEquals(listOf("EU - Frankfurt - 2\nfra.vpn.test:51820 • Load 13%", "EU - Paris\npar.vpn.test:51820 • Load 40%"),
            buttons().map { it.text.toString() })
        // The first listed server is selected without a click, and its host is stored.
        assertEquals("Selected: EU - Frankfurt - 2", b.serverSelectionStatus.text.toString())
        waitUntil("the first server stored") { stored { selectedServerHost } == "fra.vpn.test" }

        buttons()[1].performClick()
        waitUntil("Paris selected") { b.serverSelectionStatus.text.toString() == "Selected: EU - Paris" }
        // The selected button gets the accent outline and the other button the strong outline
        // colour.
        assertEquals(color(R.color.vader_accent), buttons()[1].strokeColor!!.defaultColor)
        assertEquals(color(R.color.vader_surface_outline_strong), buttons()[0].strokeColor!!.defaultColor)
        waitUntil("Paris stored") { stored { selectedServerHost } == "par.vpn.test" }

        // A 503 with an error field makes the selection line show the backend's message in the
        // failure colour.
        backend.answers["/api/servers"] = json("""{"error": "maintenance"}""").setResponseCode(503)
        b.refreshServersButton.performClick()
        waitUntil("the servers error") { b.serverSelectionStatus.text.toString() == "Backend error: maintenance" }
        assertEquals(color(R.color.vader_status_dropped), b.serverSelectionStatus.currentTextColor)

        // This entry has no label or endpoint, so its title is built from region and city, and it
        // becomes the selection.
        backend.answers["/api/servers"] = json("""{"servers": [{"region": "US", "city": "Boston", "hostname": "bos.vpn.test"}]}""")
        b.refreshServersButton.performClick()
        waitUntil("the new list") { b.serverSelectionStatus.text.toString() == "Selected: US - Boston" }
        assertEquals(1, b.serverListContainer.childCount)
    }

    @Test
    fun job12_debugExtrasApplyTokenProxyPiHoleAndConnect() {
        // No consent dialog is needed, so auto-connect can go straight through.
        ShadowVpnService.setPrepareResult(null)
        val b = launch {
            // The spaces around the token are trimmed before it is shown and stored.
            putExtra("vadervpn.debug.EXTRA_TOKEN", " $VALID_TOKEN ")
            putExtra("vadervpn.debug.EXTRA_PROXY", "http://127.0.0.1:3128")
            putExtra("vadervpn.debug.EXTRA_PIHOLE_ENABLED", true)
            putExtra("vadervpn.debug.EXTRA_AUTO_CONNECT", true)
        }.binding
        // The auto-connect extra connects without any button press.
        waitUntil("the auto-connect") { b.statusText.text.toString() == "Connected" }
        assertEquals(VALID_TOKEN, b.tokenInput.text.toString())
        assertEquals("http://127.0.0.1:3128", b.proxyInput.text.toString())
        assertTrue(b.piHoleSwitch.isChecked)
        assertEquals(VALID_TOKEN, stored { accessToken })
        assertEquals("http://127.0.0.1:3128", stored { proxy })
        assertTrue(stored { piholeEnabled })
    }
}
