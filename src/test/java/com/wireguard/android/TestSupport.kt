/*
 * Holds the canned backend answers, plus a FakeBackend that serves them at the address the build
 * points the app at and records every request. It also has helpers that start the screen, read
 * stored settings and step the main looper. Background work runs on real threads, so waitUntil and
 * settle alternate looper idling with short real sleeps.
 */
package com.wireguard.android

import android.content.Intent
import android.os.Looper
import com.wireguard.android.activity.TokenActivity
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.databinding.ActivityTokenBinding
import com.wireguard.android.util.UserKnobs
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val VALID_TOKEN = "VADERtoken0123456789abcdefXYZ"

fun json(text: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(text)

/**
 * Frankfurt has no hostname and a string load, so the app must take the host from its endpoint and
 * parse the load.
 */
val SERVERS = json(
    """{"servers": [
      {"label": "EU - Paris", "hostname": "par.vpn.test", "endpoint": "par.vpn.test:51820", "load_percent": 40},
      {"label": "EU - Frankfurt - 2", "endpoint": "fra.vpn.test:51820", "public_key": "peerKeyFra=", "load_percent": "12.5"}
    ]}"""
)

/**
 * The doubled backslashes leave \n escapes in the JSON text, and these become real line breaks
 * once the JSON is parsed.
 */
const val CONFIG = "[Interface]\\nPrivateKey = REPLACE_WITH_PRIVATE_KEY\\nAddress = 10.66.0.2/32\\n\\n" +
    "[Peer]\\nPublicKey = peerKeyFra=\\nEndpoint = fra.vpn.test:51820\\nAllowedIPs = 0.0.0.0/0"

fun verified(config: String = CONFIG) = json(
    """{"valid": true, "rules": {"allowed_ips": "10.66.0.2/32", "pi_hole_enabled": true, "pi_hole_dns": "10.66.0.53",
       "device_config": {"configs": [{"config": "$config"}]}}}"""
)

/** Answers the app's backend calls on the BuildConfig.BACKEND_URL address, one answer per path. */
class FakeBackend : Dispatcher() {
    // Mutable so a test can swap the answer for one path partway through; any path not listed gets
    // a 404.
    val answers = mutableMapOf(
        "/api/servers" to SERVERS,
        "/api/token/status" to json("""{"total_bytes": 3000000, "used_bytes": 1000000, "remaining_bytes": 2000000, "status": "active", "expires_at": "2027-06-30"}"""),
        "/api/token/verify" to verified(),
        "/api/token/redeem" to json("""{"redeemed": true}"""),
    )
    // dispatch writes to this list from the server's thread while tests read it on the test
    // thread, hence a copy-on-write list.
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    private val server = MockWebServer().apply { dispatcher = this@FakeBackend }

    // Binds to the host and port of BuildConfig.BACKEND_URL so the app's requests land here.
    fun start() = BuildConfig.BACKEND_URL.toHttpUrl().let { server.start(InetAddress.getByName(it.host), it.port) }

    fun stop() = server.shutdown()

    fun bodies(path: String) = requests.filter { it.first == path }.map { JSONObject(it.second) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request.path.orEmpty() to request.body.readUtf8()
        // Each request is served a clone, so the stored answer stays usable for the next call to
        // the same path.
        return answers[request.path]?.clone() ?: MockResponse().setResponseCode(404)
    }
}

/** Starts TokenActivity as the launcher starts it, with the manifest's Application. */
fun launch(extras: Intent.() -> Unit = {}): ActivityController<TokenActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), TokenActivity::class.java).apply(extras)
    val screen = Robolectric.buildActivity(TokenActivity::class.java, intent).setup()
    // The stored settings reach the screen on the main thread's next turns; input starts after that.
    settle()
    return screen
}

fun ActivityController<TokenActivity>.relaunch(): ActivityController<TokenActivity> {
    // The old screen is destroyed first, so the new one can only show what was stored.
    pause().stop().destroy()
    return launch()
}

/**
 * Blocks for the first value, which is the stored one because read emits it as soon as it is
 * collected.
 */
fun <T> stored(knob: UserKnobs.() -> Flow<T>): T = runBlocking { UserKnobs.knob().first() }

fun color(id: Int) = RuntimeEnvironment.getApplication().getColor(id)

val ActivityController<TokenActivity>.binding: ActivityTokenBinding
    get() = ActivityTokenBinding.bind(get().findViewById<android.view.View>(R.id.tokenRoot)!!)

val goBackend: GoBackend
    get() = runBlocking { Application.getBackend() } as GoBackend

/** Runs the main looper (and its clock) until the condition holds; background work runs meanwhile. */
fun waitUntil(what: String, debug: () -> Any? = { null }, condition: () -> Boolean) {
    // Runs 300 rounds of 50 ms looper time, each followed by a 10 ms real sleep. That gives up to
    // 15 s of looper clock and at least 3 s of real time before failing.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return settle()
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what: ${debug()}")
}

/** Lets change notices of the settings, and the work they start, reach the main thread. */
private fun settle() = repeat(4) {
    Thread.sleep(15)
    shadowOf(Looper.getMainLooper()).idle()
}
