/*
 * Plain unit tests, run without an activity, for the helpers the screen relies on: token
 * extraction from imported text, server entry parsing, backend body and error mapping, and private
 * key insertion into config text.
 */
package com.wireguard.android

import com.wireguard.android.network.injectPrivateKey
import com.wireguard.android.network.normalizeWireGuardConfig
import com.wireguard.android.network.readJsonBody
import com.wireguard.android.network.toServerListEntry
import com.wireguard.android.network.toUserFacingBackendError
import com.wireguard.android.util.TokenImportParser
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    /**
     * At 26 characters this is shorter than VALID_TOKEN (29); the cases below append to it when a
     * longer bare token is needed.
     */
    private val other = "OTHERtoken0123456789abcdef"

    @Test
    fun tokenImportParserPrefersJsonKeysThenAssignmentThenLongestBareToken() {
        // JSON keys match regardless of case, as "Token" shows, and a token-like value under
        // another key such as "note" is not taken.
        assertEquals(VALID_TOKEN, TokenImportParser.extract("""{"note": "$other", "Token": "$VALID_TOKEN"}"""))
        assertEquals(VALID_TOKEN, TokenImportParser.extract("""[{"label": "short"}, {"raw_token": "'$VALID_TOKEN'"}]"""))
        // A "Token =" assignment wins even though the bare token on the last line is longer.
        assertEquals(VALID_TOKEN, TokenImportParser.extract("# device\nname: phone\nToken = \"$VALID_TOKEN\"\n$other-longer-still"))
        // With no key or assignment the longest bare token wins, here 35 characters against 29.
        assertEquals("$other-and-more", TokenImportParser.extract("use $VALID_TOKEN or $other-and-more today"))
        // A keyed value that is too short is refused, and nothing else qualifies, so the result is
        // null.
        assertNull(TokenImportParser.extract("{\"token\": \"too-short\"}\nnothing here"))
        assertNull(TokenImportParser.extract("   "))
    }

    @Test
    fun serverEntriesTakeLabelPartsEndpointHostAndStringLoad() {
        // The label splits at its first " - " only, giving "EU" and "Frankfurt - 2". With no
        // hostname the host is the endpoint before the port, and a quoted load is trimmed and
        // parsed.
        val entry = JSONObject("""{"label": "EU - Frankfurt - 2", "endpoint": "fra.vpn.test:51820", "load_percent": " 12.5 "}""")
            .toServerListEntry()
        assertEquals("EU", entry.region)
        assertEquals("Frankfurt - 2", entry.city)
        assertEquals("fra.vpn.test", entry.hostname)
        assertEquals(12.5, entry.loadPercent, 0.0)
        val plain = JSONObject("""{"region": "US", "city": "Boston", "hostname": "bos.vpn.test", "load_percent": "n/a"}""")
            .toServerListEntry()
        assertEquals(listOf("US", "Boston", "bos.vpn.test"), listOf(plain.region, plain.city, plain.hostname))
        assertEquals(0.0, plain.loadPercent, 0.0)
    }

    private fun response(code: Int, body: String) = Response.Builder()
        .request(Request.Builder().url("http://localhost/api").build())
        .protocol(Protocol.HTTP_1_1).code(code).message("status").body(body.toResponseBody()).build()

    @Test
    fun backendBodiesAndFailuresGiveUserFacingMessages() {
        assertEquals("active", response(200, """{"status": "active"}""").readJsonBody().getString("status"))
        fun failure(code: Int, body: String) = assertThrows(IOException::class.java) { response(code, body).readJsonBody() }.message
        // Error text comes from an "error" field, else from the raw body, else from the HTTP code;
        // a 200 with a blank body also fails.
        assertEquals("Backend error: token unknown", failure(404, """{"error": "token unknown"}"""))
        assertEquals("Backend error: Bad Gateway", failure(502, "Bad Gateway"))
        assertEquals("Backend error: HTTP 500", failure(500, ""))
        assertEquals("Backend 200: empty body", failure(200, " "))

        // The cause chain is searched below the outer exception, and an UnknownHostException two
        // levels down wins over the timeout above it.
        val dns = IOException("wrapped", SocketTimeoutException().initCause(UnknownHostException()))
        assertEquals("Unable to resolve the VaderVPN backend. Check internet or DNS on this device.",
            dns.toUserFacingBackendError().message)
        val timeout = IOException(SocketTimeoutException("read").initCause(ConnectException()))
        assertEquals("Timed out reaching the VaderVPN backend. Check connectivity and try again.",
            timeout.toUserFacingBackendError().message)
        // The replacement keeps the original exception as its cause, and anything that is not an
        // IOException comes back as the same object.
        assertSame(timeout, timeout.toUserFacingBackendError().cause)
        val other = IllegalStateException("Token rejected")
        assertSame(other, other.toUserFacingBackendError())
    }

    @Test
    fun privateKeyReplacesPlaceholderOrKeyLineOrIsAdded() {
        // When one PrivateKey line has the value <client-private-key>, only that line is replaced
        // and the other PrivateKey line is left alone.
        assertEquals("[Interface]\nPrivateKey = KEY\nPrivateKey = other",
            injectPrivateKey("[Interface]\nPrivateKey = <client-private-key>\nPrivateKey = other", "KEY"))
        // Without such a value every PrivateKey line is replaced, even under [Peer]. CRLF becomes
        // LF, and indentation before the key is dropped.
        assertEquals("[Interface]\nPrivateKey = KEY\n[Peer]\nPrivateKey = KEY",
            injectPrivateKey("[Interface]\r\n  PrivateKey=old\r\n[Peer]\r\nPrivateKey = x", "KEY"))
        // With no key line, one is inserted under the first [Interface] only; with no [Interface]
        // at all, a section is prepended.
        assertEquals("[Interface]\nPrivateKey = KEY\nAddress = 10.0.0.2/32\n[Interface]",
            injectPrivateKey("[Interface]\nAddress = 10.0.0.2/32\n[Interface]", "KEY"))
        assertEquals("[Interface]\nPrivateKey = KEY\n[Peer]", injectPrivateKey("[Peer]", "KEY"))
        assertEquals("PrivateKey = KEY", injectPrivateKey("PrivateKey = REPLACE_WITH_PRIVATE_KEY", "KEY"))
    }

    @Test
    fun escapedAndCrlfLineBreaksBecomeLf() {
        // Literal \r\n and \n escape sequences and real CRLF all become LF, and the trailing line
        // break is kept.
        assertEquals("[Interface]\nA = 1\nB = 2\nC = 3\n", normalizeWireGuardConfig("[Interface]\\r\\nA = 1\\nB = 2\r\nC = 3\n"))
    }
}
