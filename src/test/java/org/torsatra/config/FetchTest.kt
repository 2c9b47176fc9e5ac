/*
 * Exercises the config fetch layer against a local MockWebServer. It covers how a single Fetcher
 * request handles conditional requests, error statuses and the body size cap, and how FetchCycle
 * scans a list of sources until a body reaches the pipeline. It also covers how DohFallback reads
 * TXT answers from DNS-over-HTTPS resolvers, and how the Scheduler polls, backs off and merges
 * triggers. Collaborators are plain lambdas that record what they receive, so each test asserts on
 * those records. A fake timer and a holdable executor make the Scheduler deterministic.
 */
package org.torsatra.config

import java.util.concurrent.Executor
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FetchTest {
    /**
     * JUnit builds a fresh instance per test, so every test gets its own started server, and
     * tearDown closes it afterwards.
     */
    private val server = MockWebServer().apply { start() }
    @After fun tearDown() = server.close()

    /**
     * Every Fetcher targets /c on the same server, so enqueued responses are consumed strictly in
     * the order they were queued.
     */
    private fun fetch(etag: String? = null) = Fetcher(server.url("/c").toString()).fetch(etag)

    @Test
    fun fetcherStatusesAndSizeCap() {
        server.enqueue(MockResponse.Builder().code(304).build())
        server.enqueue(MockResponse.Builder().code(503).build())
        // One byte over the cap, sent with a fixed length.
        server.enqueue(MockResponse.Builder().body("x".repeat(Fetcher.MAX_BODY_BYTES + 1)).build())
        // The same oversize body sent chunked in 4096-byte pieces, so the cap must hold even when
        // the size is not announced up front.
        server.enqueue(MockResponse.Builder().chunkedBody("y".repeat(Fetcher.MAX_BODY_BYTES + 1), 4096).build())
        // Exactly MAX_BODY_BYTES is accepted, so the limit is inclusive.
        server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(Fetcher.MAX_BODY_BYTES))).build())
        assertEquals(FetchResult.NotModified, fetch("\"e\""))
        // The first recorded request is the conditional one; the ETag must be forwarded verbatim,
        // quotes included.
        assertEquals("\"e\"", server.takeRequest().headers["If-None-Match"])
        assertEquals(FetchFailure.HTTP_STATUS, (fetch() as FetchResult.Failed).reason)
        assertEquals(FetchFailure.TOO_LARGE, (fetch() as FetchResult.Failed).reason)
        assertEquals(FetchFailure.TOO_LARGE, (fetch() as FetchResult.Failed).reason)
        assertEquals(Fetcher.MAX_BODY_BYTES, (fetch() as FetchResult.Body).bytes.size)
        // Port 1 on loopback is expected to refuse the connection, and that refusal is reported as
        // a NETWORK failure rather than thrown.
        assertEquals(FetchFailure.NETWORK, (Fetcher("http://127.0.0.1:1/").fetch(null) as FetchResult.Failed).reason)
    }

    @Test
    fun cycleScansUntilTrusted() {
        // getValue throws for any body not listed, so a fetch the test did not plan for fails
        // loudly.
        val outcomes = mapOf("bad" to PipelineOutcome.VERIFY_REJECTED, "old" to PipelineOutcome.STALE)
        val seen = ArrayList<String>()
        val etags = ArrayList<String?>()
        // The etag supplier hands out e0, e1, … and records each call. The pipeline records each
        // body and looks up its outcome.
        fun cycle(vararg paths: String) = FetchCycle({ paths.map { server.url(it).toString() } }, { "e${etags.size}".also { etags += it } },
            { b, _ -> String(b).also { seen += it }.let { outcomes.getValue(it) } })
        // /down answers 500; any other path answers with its own name as the body, so each body
        // names the source that served it.
        server.dispatcher = object : mockwebserver3.Dispatcher() {
            override fun dispatch(request: mockwebserver3.RecordedRequest) = when (val p = request.url.encodedPath.drop(1)) {
                "down" -> MockResponse.Builder().code(500).build()
                else -> MockResponse.Builder().body(p).build()
            }
        }
        // Trace: /down fails before the pipeline, /bad is rejected so the scan continues, and /old
        // comes back STALE, which ends the scan. The final /bad is never fetched, so three fetches
        // consulted the etag supplier.
        assertTrue(cycle("/down", "/bad", "/old", "/bad").runOnce())
        assertEquals(listOf("bad", "old"), seen)
        assertEquals(3, etags.size)
        // Untrusted bodies only: still true; nothing but failures: false.
        assertTrue(cycle("/bad").runOnce())
        assertFalse(cycle("/down", "/down").runOnce())
        // With an empty source list no body can reach the pipeline.
        assertFalse(cycle().runOnce())
    }

    @Test
    fun dohRoundPassesOnlyVerifiableTxtToPipeline() {
        val key = TestKey("k1", 1)
        // Encodes a string as DNS TXT presentation text. It is split into 200-character quoted
        // chunks with backslashes and quotes escaped, keeping each character-string under the
        // 255-byte DNS limit.
        fun txt(s: String) = s.chunked(200).joinToString(" ") { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" }
        // Builds a DoH JSON reply with Status 0 and one type-16 (TXT) Answer record per data
        // string.
        fun answer(vararg data: String) = org.json.JSONObject().put("Status", 0).put("Answer",
            org.json.JSONArray().apply { data.forEach { put(org.json.JSONObject().put("type", 16).put("data", it)) } }).toString()
        val good = envelope(payload(), key)
        // The first resolver fails with 502, so the fallback has to move on to /b.
        server.enqueue(MockResponse.Builder().code(502).build())
        // Three records: a non-envelope SPF string, an envelope signed by a new key pair reusing
        // kid k1 at generation 1 (so its signature fails against the keyring), and the good one.
        server.enqueue(MockResponse.Builder().body(answer(txt("v=spf1"), txt(envelope(payload(), TestKey("k1", 1))), txt(good))).build())
        val applied = ArrayList<String>()
        val doh = DohFallback(keyring(key), { 1 }, { applied += String(it); PipelineOutcome.ACCEPTED },
            resolvers = listOf(server.url("/a").toString(), server.url("/b").toString()))
        assertEquals(PipelineOutcome.ACCEPTED, doh.onRaceExhausted())
        assertEquals(listOf(good), applied)
        // The first recorded request went to /a and asked for TXT records.
        assertEquals("TXT", server.takeRequest().url.queryParameter("type"))
        server.enqueue(MockResponse.Builder().body(answer(txt(good))).build())
        // With the second argument returning 2 instead of 1, and the key still at generation 1,
        // the same good record never reaches the pipeline (error() would throw) and the round
        // yields null.
        assertEquals(null, DohFallback(keyring(key), { 2 }, { error("never") }, resolvers = listOf(server.url("/a").toString())).onRaceExhausted())
    }

    /**
     * A virtual clock. schedule records a due time and a task, and the handle cancels by removing
     * that exact pair. next() demands exactly one pending task, and fire() advances the clock to
     * the oldest task's due time before running it.
     */
    private class FakeTimer : Timer {
        var now = 0L
        val tasks = ArrayList<Pair<Long, () -> Unit>>()
        override fun now() = now
        override fun schedule(delayMs: Long, task: () -> Unit): Timer.Handle {
            val t = (now + delayMs) to task
            tasks += t
            return Timer.Handle { tasks -= t }
        }
        fun next() = tasks.single().first
        fun fire() { val (at, t) = tasks.removeAt(0); now = at; t() }
    }

    @Test
    fun schedulerForegroundBackoffMergeAndStop() {
        val timer = FakeTimer()
        val held = ArrayList<Runnable>()
        var hold = false
        var ok = false
        var rounds = 0
        // Rounds run inline unless hold is set, in which case they are parked in held; each round
        // counts itself and reports ok as its success.
        val s = Scheduler(timer, Executor { r -> if (hold) held += r else r.run() }) { rounds++; ok }
        s.onForeground()
        // Coming to the foreground runs one round at once.
        assertEquals(1, rounds)
        // Failures back off 30 s, 60 s, then 120 s for good, each from the end of the last round.
        for (delay in listOf(30_000L, 60_000L, 120_000L, 120_000L)) {
            // next() also proves that only one retry is pending at a time.
            assertEquals(timer.now + delay, timer.next())
            timer.fire()
        }
        // One foreground round plus four timer rounds, all failed.
        assertEquals(5, s.attempts)
        // Back to the foreground within 60 s of the last round: no burst, failures reset, the poll is rescheduled.
        ok = true
        timer.now += 10_000
        s.onForeground()
        // No extra round ran: 10 s after the last round is inside the no-burst window.
        assertEquals(5, rounds)
        // The poll is measured from the last round's time, not from this foreground event.
        assertEquals(timer.now - 10_000 + Scheduler.POLL_INTERVAL_MS, timer.next())
        // Triggers while a round is in flight merge into one follow-up round.
        hold = true
        s.trigger(); s.trigger(); s.trigger()
        // The first trigger dispatched a round that is now parked; the other two were absorbed
        // into it.
        assertEquals(1, held.size)
        hold = false
        held.removeAt(0).run()
        // Running the parked round yields two rounds, the held one plus a single merged follow-up,
        // both run inline now that hold is off.
        assertEquals(7, rounds)
        assertEquals(timer.now + Scheduler.POLL_INTERVAL_MS, timer.next())
        s.onBackground()
        // Going to the background cancels the pending poll.
        assertTrue(timer.tasks.isEmpty())
        s.onForeground()
        // The clock has not moved since round 7, so this is within the window and no round runs.
        assertEquals(7, rounds)
    }
}
