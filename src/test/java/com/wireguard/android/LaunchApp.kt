package com.wireguard.android

import com.wireguard.android.activity.TokenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

/**
 * Not a test, and not in the default run: starts the app as the launcher does, against the backend
 * at BuildConfig.BACKEND_URL (start stubs/backend/server.py first), and prints what the screen
 * shows. Each system property named like a debug launch extra (vadervpn.debug.EXTRA_...) is handed
 * on as that extra, "true" and "false" as booleans.
 * Run: mvn -B test -Dtest=LaunchApp -Dvadervpn.debug.EXTRA_TOKEN=... -Dvadervpn.debug.EXTRA_AUTO_CONNECT=true
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val properties = System.getProperties()
        properties.stringPropertyNames().filter { it.startsWith("vadervpn.debug.EXTRA_") }.forEach { name ->
            when (val value = properties.getProperty(name)) {
                "true", "false" -> intent.putExtra(name, value.toBoolean())
                else -> intent.putExtra(name, value)
            }
        }
        // The user has allowed the app's VPN in the system's consent dialog, which does not exist here.
        ShadowVpnService.setPrepareResult(null)
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<TokenActivity>
        val controller = Robolectric.buildActivity(launcher, intent).setup()
        val screen = controller.get()
        val b = controller.binding

        val autoConnect = intent.getBooleanExtra("vadervpn.debug.EXTRA_AUTO_CONNECT", false)
        val status = { b.statusText.text.toString() }
        val shown = {
            listOf(
                "Status: ${status()}",
                "Token usage: ${b.tokenUsageSummary.text}",
                "             ${b.tokenUsageDetail.text}",
                "Proxy: ${b.proxyInput.text}",
                "Pi-hole: ${if (b.piHoleSwitch.isChecked) "on" else "off"}",
                "Servers: ${b.serverSelectionStatus.text}",
            ) + (0 until b.serverListContainer.childCount).map { index ->
                val server = b.serverListContainer.getChildAt(index) as android.widget.TextView
                "  - ${server.text.toString().replace("\n", " — ")}"
            }
        }
        // Loaded once nothing has been refreshing or connecting for 20 turns of the main loop in a row.
        var steady = 0
        waitUntil("the screen to load", { shown().joinToString("\n") }) {
            val loaded = b.refreshServersButton.isEnabled && b.refreshTokenStatusButton.isEnabled &&
                status() != screen.getString(R.string.status_connecting) &&
                !(autoConnect && status() == screen.getString(R.string.status_idle))
            if (loaded) ++steady >= 20 else { steady = 0; false }
        }
        println(shown().joinToString("\n", "\n--- TokenActivity against ${BuildConfig.BACKEND_URL} ---\n", "\n"))
    }
}
