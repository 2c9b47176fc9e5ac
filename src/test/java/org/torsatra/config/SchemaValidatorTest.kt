/*
 * Checks SchemaValidator under Robolectric. ingest either rejects a whole verified payload with a
 * reason or keeps it while dropping bad items and sections; grid and banner drops are reported
 * through callbacks. The standalone parseUpgrade and parseEndpoints parsers return null on a bad
 * section. load reads stored snapshots leniently but still enforces the grid shape, and readMeta
 * returns null on bad meta. Every ingest call shares one route policy, module set and banner image
 * rule.
 */
package org.torsatra.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchemaValidatorTest {
    /**
     * Only routes starting with "/" pass, so every "x" route below is invalid.
     */
    private val routes = object : RoutePolicy { override fun accepts(route: String) = route.startsWith("/") }
    private val known = setOf("im", "map")

    private fun ingest(json: String, gens: Set<Int> = setOf(1), dropped: MutableList<String> = ArrayList()) =
        SchemaValidator.ingest(VerifyResult.Accepted(json.toByteArray(), gens), known, routes,
            onGridItemDropped = { dropped += it.id }, bannerImages = BannerImagePolicy { it.startsWith("https://img.") },
            onBannerDropped = { dropped += it })

    /**
     * The cast makes a payload that unexpectedly ingests fail the test.
     */
    private fun reject(json: String, gens: Set<Int> = setOf(1)) = (ingest(json, gens) as IngestResult.Reject).reason

    @Test
    fun ingestGates() {
        // A top-level array rather than an object is malformed.
        assertEquals(IngestReject.MALFORMED_JSON, reject("[1]"))
        // A fractional version, a zero epoch or a zero keyGen all fail the meta gate.
        assertEquals(IngestReject.BAD_META, reject("""{"epoch":1,"version":1.5,"keyGen":1}"""))
        assertEquals(IngestReject.BAD_META, reject("""{"epoch":0,"version":1,"keyGen":1}"""))
        assertEquals(IngestReject.BAD_META, reject("""{"epoch":1,"version":1,"keyGen":0}"""))
        // keyGen 3 is not among the signer generations {1, 2}.
        assertEquals(IngestReject.KEYGEN_NOT_AUTHORIZED, reject(payload(keyGen = 3), setOf(1, 2)))
        assertEquals(IngestReject.BAD_MODULES, reject("""{"epoch":1,"version":1,"keyGen":1,"modules":{}}"""))
        // An unknown module with a non-boolean value still rejects.
        assertEquals(IngestReject.BAD_MODULES, reject("""{"epoch":1,"version":1,"keyGen":1,"modules":{"im":true,"foo":1}}"""))
        // A duplicate grid id rejects the whole payload, whereas duplicate banners below are only
        // dropped.
        assertEquals(IngestReject.BAD_GRID, reject(payload(extra = ""","homeGrid":[{"id":"a","title":"A","route":"/a"},{"id":"a","title":"B","route":"/b"}]""")))
        assertEquals(IngestReject.BAD_GRID, reject(payload(extra = ""","homeGrid":null""")))
    }

    @Test
    fun ingestDropsBadSectionsOnly() {
        val dropped = ArrayList<String>()
        // Trace of the result. Unknown module foo is dropped. Grid item b (route x) is dropped. Of
        // the banners, the repeated id 1, the http image, route x and the bare 7 are dropped. The
        // SMS entries with the repeated id cn and the label-less bad are dropped too. The
        // endpoints, imTuning, upgrade and nav sections as written here come back null without
        // rejecting.
        val ok = ingest("""{"epoch":1,"version":1,"keyGen":2,"modules":{"im":false,"foo":true},
            "homeGrid":[{"id":"a","title":"A","route":"/a"},{"id":"b","title":"B","route":"x"}],
            "banners":[{"id":"1","imageUrl":"https://img.x/1","route":"/a"},{"id":"1","imageUrl":"https://img.x/2","route":"/a"},
              {"id":"2","imageUrl":"http://evil/2","route":"/a"},{"id":"3","imageUrl":"https://img.x/3","route":"x"},7],
            "endpoints":{"apexes":["a.example"],"im":[{"host":"im.a.example","port":443,"scheme":"wss","ip":"1.2.3.4"}]},
            "imTuning":{"reconnectScale":20},
            "upgrade":{"minVersionCode":1,"latestVersionCode":5,"url":"https://u.example/","apk":{"versionCode":4,"sha256":"${"a".repeat(64)}","sizeBytes":1,"urls":["https://d/1"]}},
            "announcement":{"id":"n","title":{"en":"Hi"},"level":"loud"},
            "nav":{"eta_kph":12.5},"tiles":{"version":"20240101-0001"},
            "sms":{"regions":[{"id":"cn","zone":"86","label":{"zh":"中国"},"minLen":11,"maxLen":11},{"id":"cn","zone":"1","label":{"en":"x"},"minLen":1,"maxLen":2},{"id":"bad","zone":"1","minLen":1,"maxLen":2}]}}""",
            setOf(1, 2), dropped) as IngestResult.Ok
        val s = ok.payload.snapshot
        assertEquals(mapOf("im" to false), s.modules.flags)
        assertEquals(listOf("a"), s.homeGrid.map { it.id })
        // Keyed by the last character of each image URL, this shows the first banner with id 1
        // survives and the duplicate loses.
        assertEquals(listOf("1"), s.banners.map { it.imageUrl.last().toString() })
        // One grid item plus four banners; module, SMS and whole-section drops do not go through
        // these callbacks.
        assertEquals(5, dropped.size)
        assertNull(s.endpoints)
        assertNull(s.imTuning)
        assertNull(s.upgrade)
        // An unrecognised level falls back to info instead of dropping the announcement.
        assertEquals("info", s.announcement!!.level)
        assertNull(s.navEtaKph)
        assertEquals("20240101-0001", s.tilesVersion)
        assertEquals(listOf("86"), s.smsRegions!!.map { it.zone })
        // Meta carries only epoch and version; keyGen 2 is not part of it.
        assertEquals(Meta(1, 1), ok.payload.meta)
    }

    @Test
    fun upgradeAndEndpointsSections() {
        // sizeBytes exceeds Int range and must survive as a Long, and a null message is allowed.
        val up = ingest(payload(extra = ""","upgrade":{"minVersionCode":2,"latestVersionCode":5,"url":"https://u.example/","message":null,
            "apk":{"versionCode":5,"sha256":"${"0".repeat(64)}","sizeBytes":3000000000,"urls":["https://d/1","https://d/2"]}},
            "endpoints":{"apexes":["a.example"],"im":[{"host":"im.a.example","port":5100}],"imPins":[],"labels":{"api":"v2"}}"""))
        val s = (up as IngestResult.Ok).payload.snapshot
        assertEquals(3_000_000_000L, s.upgrade!!.apk!!.sizeBytes)
        // An IM endpoint with no scheme defaults to tcp, and the empty pin list stays an empty
        // list rather than null.
        assertEquals("tcp", s.endpoints!!.im.single().scheme)
        assertEquals(emptyList<String>(), s.endpoints!!.imPins)
        // A plain-http url, a non-string message and a two-character sha256 each null out the
        // whole upgrade section.
        for (bad in listOf(""""url":"http://u/"""", """"url":"https://u/","message":1""", """"url":"https://u/","apk":{"versionCode":5,"sha256":"AB","sizeBytes":1,"urls":["https://d"]}"""))
            assertNull(SchemaValidator.parseUpgrade(org.json.JSONObject("""{"upgrade":{"minVersionCode":1,"latestVersionCode":5,$bad}}""")))
        // An empty apex list, the label key cfg and the apex Localhost each null out the whole
        // endpoints section.
        for (bad in listOf(""""apexes":[]""", """"apexes":["a.example"],"labels":{"cfg":"x"}""", """"apexes":["Localhost"]"""))
            assertNull(SchemaValidator.parseEndpoints(org.json.JSONObject("""{"endpoints":{$bad,"im":[{"host":"im.a.example","port":1}]}}""")))
    }

    @Test
    fun loadIsLenientButKeepsGridInvariant() {
        // Unlike ingest, load accepts epoch 0; a missing modules object gives an empty map.
        assertEquals(emptyMap<String, Boolean>(), SchemaValidator.load("""{"epoch":0}""".toByteArray(), known).modules.flags)
        // A non-object modules value turns every known module off.
        assertEquals(mapOf("im" to false, "map" to false), SchemaValidator.load("""{"modules":1}""".toByteArray(), known).modules.flags)
        // A non-boolean value counts as false, the unknown x is ignored, and map is absent because
        // the object did not name it.
        assertEquals(mapOf("im" to false), SchemaValidator.load("""{"modules":{"im":"yes","x":true}}""".toByteArray(), known).modules.flags)
        // A grid item without title and route is not tolerated even here: load throws.
        assertTrue(runCatching { SchemaValidator.load("""{"homeGrid":[{"id":"a"}]}""".toByteArray(), known) }.exceptionOrNull() is CorruptSnapshotException)
        // readMeta returns null for version 0.
        assertNull(SchemaValidator.readMeta("""{"epoch":1,"version":0}""".toByteArray()))
    }
}
