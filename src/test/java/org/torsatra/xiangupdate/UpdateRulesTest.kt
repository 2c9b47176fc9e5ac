/*
 * Tests the upgrade engine piece by piece: Checker's call order and its refusal to run twice at
 * once, the UpgradeGate verdict table and awaitNew polling, and ApkDownloader walking its sources
 * against a MockWebServer. It also covers the order of ApkVerifier's checks,
 * UpgradeBlockActivity's rendering of each AppUpdater state, and AppUpdater's detour through the
 * install-permission settings. Each test resets shared state and starts a fresh server.
 */
package org.torsatra.xiangupdate

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.util.concurrent.CountDownLatch
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.torsatra.contract.UpgradeSection
import org.torsatra.xiangupdate.UpgradeGate.Verdict

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * 150,000 bytes in a repeating byte pattern; section() derives the expected hash and size from
     * them.
     */
    private val bytes = ByteArray(150_000) { it.toByte() }

    @Before fun setUp() { resetUpdateState(); server.start() }
    @After fun tearDown() = server.close()

    @Test
    fun checkerOrdersBlockRefreshAndBusy() {
        val a = UpgradeSection(1, 2, "https://u/")
        val b = a.copy(latestVersionCode = 3)
        var cur = a
        val log = ArrayList<String>()
        var blocked = false
        val c = Checker({ cur }, { log += "refresh"; cur = b }, { u -> log += "apply ${u?.latestVersionCode}"; if (u?.minVersionCode == 9) Verdict.BLOCK else Verdict.SOFT },
            { blocked }, await = { prev -> log += "await ${prev?.latestVersionCode}"; cur })
        assertEquals(Verdict.SOFT to b, c.run())
        // The first apply gives SOFT for latest 2, so the checker refreshes, awaits a section
        // newer than 2 and applies latest 3.
        assertEquals(listOf("apply 2", "refresh", "await 2", "apply 3"), log)
        log.clear(); cur = a.copy(minVersionCode = 9)
        assertEquals(Verdict.BLOCK, c.run()!!.first)
        // When the first apply gives BLOCK, there is no refresh or await.
        assertEquals(listOf("apply 2"), log)
        log.clear(); blocked = true
        // When a block is already in force, run returns BLOCK with the current section without
        // applying anything.
        assertEquals(Verdict.BLOCK to cur, c.run())
        assertTrue(log.isEmpty())
        // A second run while one is in flight gets null; a throwing run frees the checker.
        val inside = CountDownLatch(1); val release = CountDownLatch(1)
        // The refresh parks on the latch, so this run stays in flight until release.
        val slow = Checker({ a }, { inside.countDown(); release.await() }, { Verdict.NONE }, { false }, { it })
        val t = Thread { slow.run() }.apply { start() }
        inside.await()
        // A concurrent run gets null instead of waiting.
        assertNull(slow.run())
        release.countDown(); t.join()
        val boom = Checker({ error("read") }, {}, { Verdict.NONE }, { false })
        assertTrue(runCatching { boom.run() }.isFailure)
        // The second run fails with "read" rather than returning null, which shows the in-flight
        // mark is cleared when a run throws.
        assertEquals("read", runCatching { boom.run() }.exceptionOrNull()!!.message)
    }

    @Test
    fun verdictTableAndAwaitNew() {
        val u = UpgradeSection(8, 12, "https://u/")
        // The arguments are the current version, the section and a version the user has set aside
        // (-1 for none); without a section there is no verdict.
        assertEquals(Verdict.NONE, UpgradeGate.verdict(10, null, -1))
        // Current 7 is below min 8, so the result is BLOCK even though 12 was set aside.
        assertEquals(Verdict.BLOCK, UpgradeGate.verdict(7, u, 12))
        assertEquals(Verdict.SOFT, UpgradeGate.verdict(10, u, -1))
        // Setting aside latest 12 silences the SOFT verdict for 12 only; 13 below brings it back.
        assertEquals(Verdict.NONE, UpgradeGate.verdict(10, u, 12))
        assertEquals(Verdict.SOFT, UpgradeGate.verdict(10, u.copy(latestVersionCode = 13), 12))
        // Current 12 equals latest, so there is nothing to upgrade.
        assertEquals(Verdict.NONE, UpgradeGate.verdict(12, u, -1))
        // Built at run time so it is a different String object from the one returned later;
        // awaitNew compares by identity, not content.
        val first = String(charArrayOf('a'))
        var reads = 0
        val sleeps = ArrayList<Long>()
        // Reads one and two return the same object and read three a new one, so there are two 500
        // ms sleeps.
        assertEquals("a", awaitNew(first, { if (++reads < 3) first else String(charArrayOf('a')) }, sleep = { sleeps += it }).also { assertTrue(it !== first) })
        assertEquals(listOf(500L, 500L), sleeps)
        sleeps.clear(); reads = 0
        // With a 1000 ms timeout and 500 ms steps, there are reads at 0, 500 and 1000, then the
        // old object comes back. The timeout counts sleep lengths, since the fake sleep never
        // waits.
        assertTrue(awaitNew(first, { reads++; first }, timeoutMs = 1000, sleep = { sleeps += it }) === first)
        assertEquals(3, reads)
        // Soft dismissal is remembered per latest version.
        UpgradeGate.rememberDismissed(app, 5)
        assertEquals(Verdict.NONE, UpgradeGate.apply(app, UpgradeSection(1, 5, "https://u/")))
        assertEquals(Verdict.SOFT, UpgradeGate.apply(app, UpgradeSection(1, 6, "https://u/")))
    }

    @Test
    fun downloaderWalksSourcesAndChecksContent() {
        val dir = File(app.filesDir, "update")
        server.dispatcher = object : mockwebserver3.Dispatcher() {
            override fun dispatch(request: mockwebserver3.RecordedRequest) = when (request.url.encodedPath) {
                "/ok" -> MockResponse.Builder().body(Buffer().write(bytes)).build()
                "/short" -> MockResponse.Builder().body(Buffer().write(bytes.copyOf(100))).build()
                "/other" -> MockResponse.Builder().body(Buffer().write(ByteArray(bytes.size))).build()
                else -> MockResponse.Builder().code(404).build()
            }
        }
        // The apk version is 5, so the result file is dir/5.apk.
        val d = ApkDownloader(OkHttpClient(), dir)
        fun url(p: String) = server.url(p).toString()
        val progress = ArrayList<Triple<Long, Long, Int>>()
        // Source index 1 (/skip) is passed as already bad. /gone returns 404, so the download
        // comes from /ok.
        val r = d.download(section(bytes, url("/gone"), url("/skip"), url("/ok")).apk!!, setOf(1), { false }) { a, b, c -> progress += Triple(a, b, c) }
        assertEquals(ApkDownloader.Result.Ok(ApkDownloader.apkFile(dir, 5)), r)
        assertTrue(sha256(File(dir, "5.apk").readBytes()) == sha256(bytes))
        // The last progress report is (done, total, source index), here (150000, 150000, 2).
        assertEquals(Triple(bytes.size.toLong(), bytes.size.toLong(), 2), progress.last())
        // Only two requests reach the server, which shows /skip was never fetched.
        assertEquals(listOf("/gone", "/ok"), List(2) { server.takeRequest().url.encodedPath })
        File(dir, "5.apk").delete()
        // Truncated and wrong content both fail the check, and both indices come back as bad
        // sources.
        assertEquals(ApkDownloader.Result.Failed("校验失败", setOf(0, 1)),
            d.download(section(bytes, url("/short"), url("/other")).apk!!, emptySet(), { false }) { _, _, _ -> })
        // A bare 404 fails with a network-class reason, outside NON_NETWORK.
        assertTrue(d.download(section(bytes, url("/gone")).apk!!, emptySet(), { false }) { _, _, _ -> }.let { it is ApkDownloader.Result.Failed && it.reason !in NON_NETWORK })
        // When every source is already bad, nothing is fetched and no new bad sources are
        // reported.
        assertEquals(ApkDownloader.Result.Failed("没有可用的下载源", emptySet()),
            d.download(section(bytes, url("/ok")).apk!!, setOf(0), { false }) { _, _, _ -> })
        var chunks = 0
        // Cancellation is polled during the transfer; here it becomes true after the first
        // progress report.
        assertEquals(ApkDownloader.Result.Cancelled, d.download(section(bytes, url("/ok")).apk!!, emptySet(), { chunks > 0 }) { _, _, _ -> chunks++ })
        // Cancelled and failed downloads leave no files behind.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    @Test
    fun verifierGates() {
        // The file's content is irrelevant: the shadow returns whatever archive info is registered
        // for its path.
        val f = File(app.filesDir, "x.apk").apply { writeText("zz") }
        val pm = shadowOf(app.packageManager)
        // The defaults pass the package and version checks, so each argument isolates one later
        // check.
        fun check(pkg: String = app.packageName, code: Long = 5, sig: String? = "0a") = run {
            pm.setPackageArchiveInfo(f.path, PackageInfo().apply { packageName = pkg; longVersionCode = code; signatures = sig?.let { arrayOf(Signature(it)) } })
            ApkVerifier.verify(app, f, 5)
        }
        // An unregistered path has no archive info, so it reads as unparseable.
        assertEquals("安装包无法解析", ApkVerifier.verify(app, File(app.filesDir, "none.apk").apply { writeText("zz") }, 5))
        assertTrue(check(pkg = "com.other")!!.startsWith("安装包不是"))
        assertTrue(check(code = 6)!!.startsWith("版本号不符"))
        assertEquals("读不到安装包签名", check(sig = null))
        // By default the installed app has no signatures in Robolectric.
        assertEquals("读不到当前应用签名", check())
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0b"))
        assertEquals("签名与当前应用不一致", check())
        // null means every check passed.
        assertNull(check(sig = "0b"))
        // The archive has no signatures, yet the message is about the version, so the not-newer
        // check runs before the signature checks.
        assertTrue(ApkVerifier.verify(app, f.apply { pm.setPackageArchiveInfo(path, PackageInfo().apply { packageName = app.packageName; longVersionCode = 1 }) }, 1)!!.startsWith("不是更新的版本"))
    }

    /**
     * Depth-first list of TextView texts; empty texts are kept.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun blockPageRendersEachState() {
        // Without a blocking section, the page finishes as soon as it opens.
        assertTrue(Robolectric.buildActivity(UpgradeBlockActivity::class.java).setup().get().isFinishing)
        UpgradeGate.apply(app, UpgradeSection(5, 5, "https://u/", "请升级"))
        val page = Robolectric.buildActivity(UpgradeBlockActivity::class.java).setup().get()
        val root = page.window.decorView
        // Pushes a state to every listener, then drops the first two texts, the title and the
        // message.
        fun show(s: AppUpdater.State) = AppUpdater.listeners.forEach { it(s) }.let { texts(root).drop(2) }
        // The empty string is the status line before any state arrives.
        assertEquals(listOf("需要升级", "请升级", "", "立即升级"), texts(root))
        assertEquals(listOf("正在连接下载源…", "立即升级"), show(AppUpdater.State.Probing))
        // 512 of 2048 bytes gives 25%.
        assertEquals(listOf("正在下载 25%", "立即升级"), show(AppUpdater.State.Downloading(512, 2048, 0, 2)))
        assertFalse(buttons(root).single().isEnabled)
        assertEquals(listOf("正在校验安装包…", "立即升级"), show(AppUpdater.State.Verifying))
        assertEquals(listOf("升级失败:断网", "重试"), show(AppUpdater.State.Failed("断网", true)))
        assertTrue(buttons(root).single().isEnabled)
        // Back does not close the blocking page.
        page.onBackPressed()
        assertFalse(page.isFinishing)
        // A total of 0 gives pct 0 with no division by zero; network defaults to false.
        assertEquals(mapOf("state" to "DOWNLOADING", "pct" to 0, "reason" to null, "network" to false), describe(AppUpdater.State.Downloading(0, 0, 0, 1)))
    }

    @Test
    fun updaterOpensPageAsksPermissionAndSkipsBadSources() {
        // install must run before start and before the resume callback is used.
        AppUpdater.install(app)
        val act = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // A section without an apk entry opens its url as a page instead of downloading.
        AppUpdater.start(act, UpgradeSection(1, 5, "https://dl.example/page"))
        assertEquals("https://dl.example/page", shadowOf(app).nextStartedActivity.dataString)
        server.enqueue(MockResponse.Builder().code(404).build())
        val up = section(bytes, server.url("/gone").toString())
        AppUpdater.start(act, up)
        // The app cannot install packages yet, so the unknown-sources setting opens first.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Back from the setting with the permission: the upgrade starts again, fails on the network.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Called by hand as if returning to the activity; the pending upgrade resumes.
        AppUpdater.onActivityResumed(act)
        // Runs the main looper for up to 10 seconds until the updater fails, then returns its
        // state.
        fun failed() = run {
            val end = System.currentTimeMillis() + 10_000
            while (AppUpdater.state !is AppUpdater.State.Failed && System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(5) }
            AppUpdater.state
        }
        assertTrue((failed() as AppUpdater.State.Failed).network)
        AppUpdater.start(act, up)
        // The 404 source from the first attempt is remembered as bad, so the second start finds no
        // source.
        assertEquals(AppUpdater.State.Failed("没有可用的下载源"), failed())
    }

    private fun buttons(v: View): List<Button> = if (v is ViewGroup) (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) } else listOfNotNull(v as? Button)
}
