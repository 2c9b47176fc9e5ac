package org.torsatra.xiangconfig

import java.io.File
import loopback.ConfigHost
import loopback.LoopbackHosts
import mockwebserver3.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.obvavo.xiang.store.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.torsatra.config.Keyring
import org.torsatra.edgesign.Apexes

@RunWith(RobolectricTestRunner::class)
class XiangConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val snapshot = File(app.filesDir, "xiang_config_snapshot.json")
    private val got = ArrayList<XiangConfig.Result>()
    private val pin = "A".repeat(43) + "="

    @Before fun setUp() {
        System.setProperty(LoopbackHosts.SETTING, "true")
        XiangConfig.setListener { got += it }
    }
    @After fun tearDown() {
        System.clearProperty(LoopbackHosts.SETTING)
        XiangConfig.setListener(null)
    }

    private fun refresh() = XiangConfig.refresh(app.filesDir, "store", XiangConfig.plainClient(app), keyring = Keyring.parse(ConfigHost.keyring))
    private fun serve(version: Int, keyGen: Int = 1) {
        ConfigHost.payload = """{"epoch":1,"version":$version,"keyGen":$keyGen,"endpoints":{"apexes":["primary.example"],"imPins":["$pin"]},
            "upgrade":{"minVersionCode":1,"latestVersionCode":9,"url":"https://dl.example/"}}"""
    }

    @Test
    fun moduleCreateInstallsSnapshotThenRefreshIsAcceptedThroughApexes() {
        snapshot.writeText("""{"epoch":1,"version":1,"endpoints":{"apexes":["alpha.example","primary.example"]}}""")
        LoopbackHosts.route("cfg.alpha.example") { MockResponse.Builder().code(503).build() }
        ConfigHost.install()
        serve(version = 2)
        // The module's own refresh (built-in keys) rejects the stand-in's envelope and installs nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("snapshot", got.single().source)
        assertEquals(listOf("alpha.example", "primary.example"), Apexes.list())
        refresh()
        val r = got.last()
        assertEquals("remote:primary.example", r.source)
        assertEquals(listOf(pin), XiangConfig.imPins())
        assertEquals(9, XiangConfig.upgrade()!!.latestVersionCode)
        assertEquals(ConfigHost.payload, snapshot.readText())
        assertEquals("1", File(app.filesDir, "xiang_config_keygen").readText())
        // Stale version, keyGen above its signers, or no trusted signature: current config stays.
        serve(version = 2)
        refresh()
        serve(version = 3, keyGen = 2)
        refresh()
        XiangConfig.refresh(app.filesDir, "store", XiangConfig.plainClient(app))
        assertEquals(2, got.size)
        assertEquals(2, JSONObject(snapshot.readText()).getInt("version"))
    }

    @Test
    fun parsePayloadRules() {
        fun p(ep: String, needsIm: Boolean = false) = XiangConfig.parsePayload(JSONObject("""{"epoch":1,"version":2,"endpoints":{"apexes":["a.example"]$ep}}"""), needsIm)
        assertEquals(listOf(ImAddr("im.a.example", 443, "tls", "::1")), p(""","im":[{"host":"im.a.example","port":443,"scheme":"tls","ip":"::1"}]""", true)!!.im)
        assertNull(p("", needsIm = true))
        assertNull(p(""","imPins":["short"]"""))
        assertNull(p(""","labels":{"cfg":"x"}"""))
        assertNull(p(""","labels":{"a":"x","b":"x"}"""))
        assertEquals(mapOf("api" to "v2"), p(""","labels":{"api":"v2"},"imPins":null""")!!.labels)
        assertNull(XiangConfig.parsePayload(JSONObject("""{"epoch":-1,"version":2,"endpoints":{"apexes":["a.example"]}}"""), false))
        assertEquals(false, XiangConfig.needsIm("store"))
    }

    @Test
    fun imAddrParsingAndSdkHost() {
        val list = parseImAddrs(" tls://IM.a.example@[::1]:443 ,wss://ws.a.example:443,,b.example@1.2.3.4:5100", emptyList())
        assertEquals(listOf("tls://im.a.example@[::1]", "wss://ws.a.example", "1.2.3.4"), list.map(::sdkHost))
        assertEquals("b.example", sdkHost(ImAddr("b.example", 1)))
        assertEquals("tls://h.example@1.2.3.4", sdkHost(ImAddr("h.example", 1, "tls", "1.2.3.4")))
        val fb = listOf(ImAddr("f.example", 1))
        for (bad in listOf("", "ftp://a.example:1", "a.example:0", "a.example", "wss://a.example@1.2.3.4:443", "a.example@x:1", "ok.example:1,:2"))
            assertEquals(bad, fb, parseImAddrs(bad, fb))
        assertEquals(7, BAKED_IM_ADDRS.size)
    }
}
