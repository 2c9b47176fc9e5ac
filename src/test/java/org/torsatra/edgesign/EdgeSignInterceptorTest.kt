/*
 * Tests EdgeSignInterceptor with a fake Signer that writes verify=<ts>-k<key> and records each
 * signed path and timestamp. The fake rotates its key on failover unless EdgeSign reports a recent
 * one. LoopbackHosts serves api-test.primary.example from a reply queue, defaulting to an empty
 * 200, and records every request. The tests check signing, the WebSocket bypass, the one-shot
 * clock and key healing on 403, no retry for one-shot bodies, and EdgeSign.heal called directly.
 */
package org.torsatra.edgesign

import loopback.LoopbackHosts
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.internal.http.toHttpDateString
import okio.BufferedSink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class EdgeSignInterceptorTest {
  private val signed = ArrayList<Pair<String, Long>>()
  private val failovers = ArrayList<Int>()
  /**
   * Index of the fake's active key; it appears in each signature so the query shows which key
   * signed.
   */
  private var key = 0
  /**
   * The server answers on its own thread, so these are blocking queues; take() waits for the
   * request to arrive.
   */
  private val replies = LinkedBlockingQueue<MockResponse>()
  private val seen = LinkedBlockingQueue<RecordedRequest>()
  private lateinit var client: OkHttpClient

  @Before fun setUp() {
    EdgeSign.setSignerForTest(object : Signer {
      override fun sign(path: String, ts: Long, kind: Int) = Signer.Signed("verify=$ts-k$key", key).also { signed += path to ts }
      override fun failover(usedKey: Int) {
        // A failover for a key that is no longer active, or one inside the cooldown, changes
        // nothing.
        if (usedKey != key || EdgeSign.failoverRecently()) return
        failovers += usedKey
        key++
        EdgeSign.markFailover()
      }
      override fun activeKey() = key
    })
    LoopbackHosts.start()
    // Once the queued replies run out, poll() gives null and the default 200 is served.
    LoopbackHosts.route("api-test.primary.example") { seen.add(it); replies.poll() ?: MockResponse.Builder().build() }
    val b = OkHttpClient.Builder().addInterceptor(EdgeSignInterceptor())
    LoopbackHosts.applyTo(b)
    client = b.build()
  }

  @After fun tearDown() = EdgeSign.setSignerForTest(null)

  /**
   * Returns only the status code and closes the response.
   */
  private fun call(req: Request) = client.newCall(req).execute().use { it.code }
  private fun get(path: String) = Request.Builder().url("https://api-test.primary.example$path").build()

  @Test
  fun signsPathWithQueryAndLeavesWebSocketUpgradesAlone() {
    assertEquals(200, call(get("/v1/x?a=1&verify=old")))
    // A stale verify is dropped before signing; only the fresh one goes out.
    assertEquals("/v1/x?a=1", signed.single().first)
    // The fresh verify value is appended after the surviving query.
    assertEquals("a=1&verify=${signed.single().second}-k0", seen.take().url.query)
    call(get("/v1/ws").newBuilder().header("Upgrade", "websocket").build())
    // An Upgrade: websocket request goes out unsigned, and the signer is never called for it.
    assertNull(seen.take().url.queryParameter("verify"))
    assertEquals(1, signed.size)
  }

  @Test
  fun healsSkewedClockOnceAndFailsOverKeyOncePerCooldown() {
    // A 403 whose Date moves the offset by 45 s: one retry, signed with the corrected clock.
    val skewed = Date(System.currentTimeMillis() - 45_000).toHttpDateString()
    replies.add(MockResponse.Builder().code(403).setHeader("Date", skewed).build())
    assertEquals(200, call(get("/v1/a")))
    assertEquals(2, signed.size)
    // The retry's timestamp is about 45 s earlier; HTTP dates have one-second resolution, hence
    // the range.
    assertTrue(signed[0].second - signed[1].second in 44..46)
    // Healing the clock does not rotate the key.
    assertTrue(failovers.isEmpty())
    // A plain 403 rotates the key and retries with it; within the cooldown it does not rotate again.
    replies.add(MockResponse.Builder().code(403).setHeader("Date", skewed).build())
    assertEquals(200, call(get("/v1/b")))
    assertEquals(listOf(0), failovers)
    assertTrue(seen.toList().last().url.query!!.endsWith("-k1"))
    replies.add(MockResponse.Builder().code(403).setHeader("Date", skewed).build())
    replies.add(MockResponse.Builder().code(403).setHeader("Date", skewed).build())
    // The fake declines a second rotation inside the cooldown, so the call ends with 403.
    assertEquals(403, call(get("/v1/c")))
    assertEquals(listOf(0), failovers)
    // A JSON 403 is the server's answer, not a key problem.
    EdgeSign.setSignerForTest(null)
    // With no signer set, heal is called directly.
    assertEquals(EdgeSign.Heal.NONE, EdgeSign.heal(EdgeSign.KIND_API, 403, "application/json", 0, false))
    assertEquals(EdgeSign.Heal.NONE, EdgeSign.heal(EdgeSign.KIND_MEDIA, 403, "text/html", 0, false))
    // The same media 403 with −31 000 in the fourth argument, instead of 0, is treated as a clock
    // problem.
    assertEquals(EdgeSign.Heal.CLOCK, EdgeSign.heal(EdgeSign.KIND_MEDIA, 403, "text/html", -31_000, false))
  }

  @Test
  fun oneShotBodyIsNotRetried() {
    replies.add(MockResponse.Builder().code(403).build())
    val body = object : RequestBody() {
      override fun contentType() = "text/plain".toMediaType()
      override fun isOneShot() = true
      override fun writeTo(sink: BufferedSink) { sink.writeUtf8("once") }
    }
    // A one-shot body cannot be resent, so the 403 is returned as is.
    assertEquals(403, call(get("/v1/up").newBuilder().post(body).build()))
    assertEquals(1, signed.size)
    // One signature and no failover: no retry was attempted.
    assertTrue(failovers.isEmpty())
  }
}
