/*
 * Tests the process-wide Apexes state: label-to-wire-name mapping and URL rewriting, failover
 * after repeated failures in a sliding window, persistence of the current index through
 * SharedPreferences, and probing back to the primary. ApexInterceptor is tested end to end through
 * LoopbackHosts with custom DNS. Tests change the shared clock and apex list, so an @After step
 * restores both.
 */
package org.torsatra.edgesign

import loopback.LoopbackHosts
import mockwebserver3.MockResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class ApexesTest {
  /**
   * Virtual time for Apexes.clock; the tests pass explicit times where they need them.
   */
  private var now = 0L

  /**
   * Apexes keeps its configuration across tests, so each test's apexes and clock must be undone.
   */
  @After fun reset() {
    Apexes.clock = System::currentTimeMillis
    Apexes.configure(listOf(Apexes.CANONICAL))
  }

  @Test
  fun labelsMapWireNamesAndRejectBadTables() {
    // Label api-test travels on the wire as gw.
    assertTrue(Apexes.configure(listOf("one.example", "two.example"), mapOf("api-test" to "gw")))
    // Any configured apex maps wire name gw back to its label.
    assertEquals("api-test", Apexes.labelOf("gw.two.example"))
    // A host under primary.example, which is not in the configured list, still yields its first
    // label.
    assertEquals("media", Apexes.labelOf("media.primary.example"))
    assertNull(Apexes.labelOf("gw.other.test"))
    // rewriteTo turns label api-test into wire name gw under the target apex.
    assertEquals("gw.one.example", Apexes.rewriteTo(okhttp3.HttpUrl.Builder().scheme("https").host("api-test.two.example").build(), "one.example").host)
    // Refused: a host with a space, the label cfg, and two labels sharing one wire name.
    assertFalse(Apexes.configure(listOf("Bad Host")))
    assertFalse(Apexes.configure(listOf("one.example"), mapOf("cfg" to "c")))
    assertFalse(Apexes.configure(listOf("one.example"), mapOf("a" to "w", "b" to "w")))
  }

  @Test
  fun failoverAfterThreeFailuresInAMinuteProbeBackAndPersist() {
    // The preferences file where the test expects the index under idx.
    val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xiang_apex", 0)
    Apexes.configure(listOf("one.example", "two.example"))
    EdgeSignLifecycle.attachApexPersistence(RuntimeEnvironment.getApplication())
    Apexes.clock = { now }
    // Spread over more than 60 s: the oldest falls out of the window.
    assertFalse(Apexes.reportFailure("one.example", 0))
    assertFalse(Apexes.reportFailure("one.example", 20_000))
    assertFalse(Apexes.reportFailure("one.example", 61_000))
    // Trace: at 61 s the failure at 0 is over 60 s old, leaving two; at 62 s the failures at 20 s,
    // 61 s and 62 s make three, so this call fails over.
    assertTrue(Apexes.reportFailure("one.example", 62_000))
    assertEquals("two.example", Apexes.current())
    assertEquals(1, prefs.getInt("idx", -1))
    // A restart restores the persisted index.
    Apexes.configure(listOf("one.example", "two.example"), mapOf("x" to "y"))
    Apexes.configure(listOf("one.example", "two.example"))
    // The index is written directly and then re-attached, so current() reflects what persistence
    // reads.
    prefs.edit().putInt("idx", 1).commit()
    EdgeSignLifecycle.attachApexPersistence(RuntimeEnvironment.getApplication())
    assertEquals("two.example", Apexes.current())
    // Back to the primary after 30 minutes on the backup.
    assertFalse(Apexes.maybeProbePrimary(now + 30 * 60_000L - 1))
    // The 30-minute boundary is inclusive: one millisecond short does nothing.
    assertTrue(Apexes.maybeProbePrimary(now + 30 * 60_000L))
    assertEquals("one.example", Apexes.current())
    assertEquals(0, prefs.getInt("idx", -1))
  }

  @Test
  fun interceptorRewritesToCurrentApexAndReportsTransportFailures() {
    LoopbackHosts.start()
    LoopbackHosts.route("api-test.two.example") { MockResponse.Builder().code(500).body("two").build() }
    Apexes.configure(listOf("bad.example", "two.example"))
    val builder = OkHttpClient.Builder().addInterceptor(ApexInterceptor())
    LoopbackHosts.applyTo(builder)
    // DNS fails for anything under bad.example and resolves everything else to loopback.
    val client = builder.dns { host ->
      if (host.endsWith("bad.example")) throw UnknownHostException(host) else listOf(InetAddress.getLoopbackAddress())
    }.build()
    val req = Request.Builder().url("https://api-test.primary.example/v1/ping").build()
    // Each call must fail with an IOException. A success throws, and any other exception type
    // fails the cast, so exactly three transport failures are reported.
    repeat(3) { runCatching { client.newCall(req).execute() }.onSuccess { throw AssertionError("reached") }.exceptionOrNull() as IOException }
    assertEquals("two.example", Apexes.current())
    // The 500 still counts as a reply; the body two confirms the request reached the backup route.
    client.newCall(req).execute().use {
      assertEquals("api-test.two.example", it.request.url.host)
      assertEquals("two", it.body.string())
    }
    // Hosts outside every apex pass untouched.
    LoopbackHosts.route("plain.test") { MockResponse.Builder().body("plain").build() }
    client.newCall(Request.Builder().url("https://plain.test/").build()).execute().use { assertEquals("plain.test", it.request.url.host) }
  }
}
