/*
 * Tests the remote-config path end to end in a private files directory: the startup install that
 * loads any persisted record, a fetch cycle against a mock HTTP server, the pipeline that verifies
 * and ingests signed envelopes and hands the result to a sink, and the stores for the record and
 * the key-generation floor. The recording Sink collects what reaches startup and remote delivery
 * and can be made to throw from either, so fallback and failure outcomes become visible. Each test
 * gets a fresh directory, while installing twice on one directory shows what survives a restart.
 */
package org.torsatra.config

import java.io.File
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.torsatra.contract.ConfigSink
import org.torsatra.contract.FullSnapshot
import org.torsatra.contract.ModuleOverrides
import org.torsatra.contract.RemoteState

@RunWith(RobolectricTestRunner::class)
class ConfigRemoteTest {
    /**
     * ring trusts only this key; a second TestKey built with the same arguments does not verify
     * against it, which the rejection cases rely on.
     */
    private val key = TestKey("k1", 1)
    private val ring = keyring(key)
    private lateinit var dir: File
    private val server = MockWebServer()

    /**
     * Records startup and remote states in call order; the two flags make installStartupRemote or
     * submitRemote throw.
     */
    private inner class Sink : ConfigSink {
        val startup = ArrayList<RemoteState>()
        val remote = ArrayList<RemoteState>()
        var failSubmit = false
        var failStartup = false
        override fun installStartupAssets(snapshot: FullSnapshot) {}
        override fun installStartupOverrides(overrides: ModuleOverrides) {}
        override fun installStartupRemote(state: RemoteState) { if (failStartup) error("startup"); startup += state }
        override suspend fun submitOverrides(overrides: ModuleOverrides) {}
        override suspend fun submitRemote(state: RemoteState) { if (failSubmit) error("submit"); remote += state }
    }

    /**
     * Accepts only routes starting with a slash, such as the /a entry in the first test.
     */
    private val routes = object : RoutePolicy { override fun accepts(route: String) = route.startsWith("/") }
    /**
     * Every install in a test uses the same directory, so a second call reads what the first
     * persisted; the enabled modules are im and map.
     */
    private fun install(sink: ConfigSink, keys: Keyring = ring) = ConfigRemoteWiring.installStartup(dir, sink, setOf("im", "map"), routes, keys)
    private fun record() = JSONObject(File(dir, "config/config_record.json").readText())

    /**
     * A nanoTime-named subdirectory keeps each test's files apart; the mock server starts here and
     * is closed after each test.
     */
    @Before fun setUp() { dir = RuntimeEnvironment.getApplication().filesDir.resolve("t${System.nanoTime()}"); server.start() }
    @After fun tearDown() { server.close() }

    @Test
    fun startupThenFetchedEnvelopeReachesSinkAndCache() {
        val env = envelope(payload(version = 3, extra = ""","homeGrid":[{"id":"a","title":"A","route":"/a"}]"""), key)
        // First response: the envelope with a quoted ETag; second: a 304 for the conditional
        // request.
        server.enqueue(MockResponse.Builder().body(env).setHeader("ETag", "\"e1\"").build())
        server.enqueue(MockResponse.Builder().code(304).build())
        val sink = Sink()
        val rt = install(sink)
        assertEquals(listOf<RemoteState>(RemoteState.NeverFetched), sink.startup)
        val cycle = FetchCycle({ listOf(server.url("/config.json").toString()) }, rt.pipeline)
        assertTrue(cycle.runOnce())
        val snap = (sink.remote.single() as RemoteState.Valid).snapshot
        // Of the two enabled modules, only im appears in the flags for this payload, set true.
        assertEquals(mapOf("im" to true), snap.modules.flags)
        assertEquals("a", snap.homeGrid.single().id)
        // The ETag is kept with its quotes, exactly as the header carried it.
        assertEquals("\"e1\"", rt.pipeline.currentEtag)
        // A later start loads the persisted record, primes the ETag, and the next round asks If-None-Match.
        val sink2 = Sink()
        val rt2 = install(sink2)
        assertEquals(snap, (sink2.startup.single() as RemoteState.Valid).snapshot)
        assertTrue(FetchCycle({ listOf(server.url("/config.json").toString()) }, rt2.pipeline).runOnce())
        // The first request comes from the earlier cycle and carries nothing to check.
        server.takeRequest()
        assertEquals("\"e1\"", server.takeRequest().headers["If-None-Match"])
    }

    @Test
    fun pipelineOutcomes() {
        val sink = Sink()
        val p = install(sink).pipeline
        // Blocks on the returned future, so each outcome is known before the next call.
        fun run(body: String, etag: String? = null) = p.onFetchCompleted(body.toByteArray(), etag).get()
        assertEquals(PipelineOutcome.BAD_ENVELOPE, run("not json"))
        assertEquals(PipelineOutcome.VERIFY_REJECTED, run(envelope(payload(), TestKey("k1", 1))))
        // A payload with only epoch, version and keyGen is signed correctly but refused at ingest.
        assertEquals(PipelineOutcome.INGEST_REJECTED, run(envelope("""{"epoch":1,"version":1,"keyGen":1}""", key)))
        // The keygen floor cannot be written: nothing is committed.
        File(dir, "config/keygen.tmp").mkdirs()
        // A directory at keygen.tmp makes that path unusable as a file, so the write fails and the
        // etag x is not adopted.
        assertEquals(PipelineOutcome.IO_ERROR, run(envelope(payload(), key), "x"))
        assertNull(p.currentEtag)
        File(dir, "config/keygen.tmp").delete()
        assertEquals(PipelineOutcome.ACCEPTED, run(envelope(payload(version = 2), key), "e2"))
        // The same version with identical bytes counts as stale, and so does a lower version;
        // neither reaches the sink.
        assertEquals(PipelineOutcome.STALE, run(envelope(payload(version = 2), key)))
        assertEquals(PipelineOutcome.STALE, run(envelope(payload(version = 1), key)))
        assertEquals(1, sink.remote.size)
        // Same version, other bytes: content changed, accepted.
        sink.failSubmit = true
        // With submit throwing, the state goes to installStartupRemote instead, which the next
        // assertion sees as a Valid startup entry.
        assertEquals(PipelineOutcome.SUBMIT_RECOVERED, run(envelope(payload(version = 2, extra = ""","x":1"""), key), "e3"))
        assertTrue(sink.startup.last() is RemoteState.Valid)
        sink.failStartup = true
        // With both deliveries failing the outcome is SUBMIT_FAILED, yet the record on disk
        // already holds version 4, without an etag, and the pipeline forgets its etag.
        assertEquals(PipelineOutcome.SUBMIT_FAILED, run(envelope(payload(version = 4), key), "e4"))
        assertNull(p.currentEtag)
        assertTrue(!record().has("etag"))
        assertEquals(4, record().getJSONObject("meta").getInt("version"))
    }

    @Test
    fun cacheStoreLoadInvalidatesBadRecords() {
        val gens = KeyGenStore(File(dir, "gen"), 1)
        val cache = CacheStore(File(dir, "config"), setOf("im"))
        // An empty directory loads as NeverFetched.
        assertEquals(LoadResult.NeverFetched, cache.loadAtStartup(ring, gens))
        val env = envelope(payload(version = 7), key).toByteArray()
        cache.replace(env, Meta(1, 7), "e")
        val valid = cache.loadAtStartup(ring, gens) as LoadResult.Valid
        // The digest covers the payload bytes, not the whole envelope.
        assertEquals(payloadDigest(payload(version = 7).toByteArray()), valid.digest)
        cache.clearEtag()
        assertNull((cache.loadAtStartup(ring, gens) as LoadResult.Valid).etag)
        // The stored meta copy must match the verified payload.
        cache.replace(env, Meta(1, 8), null)
        assertEquals(LoadResult.Invalidated, cache.loadAtStartup(ring, gens))
        assertEquals("INVALIDATED", record().getString("state"))
        assertTrue(cache.lastInvalidateReason!!.startsWith("meta"))
        // A record no longer verifiable with the keyring, or not JSON, is invalidated too.
        cache.replace(env, Meta(1, 7), null)
        // A keyring holding a freshly built TestKey with the same arguments no longer verifies the
        // stored envelope.
        assertEquals(LoadResult.Invalidated, cache.loadAtStartup(keyring(TestKey("k1", 1)), gens))
        File(dir, "config/config_record.json").writeText("{")
        // Unparsable record text makes current return null and leaves the state written as
        // INVALIDATED.
        assertNull(cache.current(ring, gens))
        assertEquals("INVALIDATED", record().getString("state"))
    }

    @Test
    fun keyGenStoreRecoversCorruptFile() {
        val f = File(dir, "kg").apply { parentFile!!.mkdirs() }
        val s = KeyGenStore(f, 2)
        // With no file yet the floor reads as 0, not as the fallback 2.
        assertEquals(0, s.minKeyGen())
        // raise never lowers: after 3 then 1 the stored value is 3.
        s.raise(3); s.raise(1)
        assertEquals(3, s.read())
        for (bad in listOf("abc", "-1")) {
            f.writeText(bad)
            // Unreadable or negative text reads as the constructor's fallback 2, and raise(1)
            // writes that floor back as text.
            assertEquals(2, s.minKeyGen())
            s.raise(1)
            assertEquals("2", f.readText())
        }
    }
}
