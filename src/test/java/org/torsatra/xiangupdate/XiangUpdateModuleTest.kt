/*
 * Runs the XiangUpdate module end to end through the Expo host. A config snapshot in the files
 * folder declares a blocking upgrade, and LoopbackHosts routes its two download hosts to canned
 * responses. The package manager is prepared so the downloaded archive passes verification.
 * "check" then opens the block page, a tap on its button moves AppUpdater through download and
 * verification to READY, and an install intent for the file is launched.
 */
package org.torsatra.xiangupdate

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.widget.Button
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import java.io.File
import loopback.LoopbackHosts
import mockwebserver3.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.obvavo.xiang.store.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XiangUpdateModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "pretend apk".toByteArray()

    /**
     * The system property turns loopback routing on for this test and is cleared afterwards.
     */
    @Before fun setUp() { resetUpdateState(); System.setProperty(LoopbackHosts.SETTING, "true") }
    @After fun tearDown() { System.clearProperty(LoopbackHosts.SETTING) }

    /**
     * Spins the main looper until the callback has run, then returns the error if there was one,
     * else the value. There is no timeout.
     */
    private fun call(fn: String): Any? {
        val host = (app as ReactApplication).reactHost as ExpoReactHost
        var result: Any? = null
        var done = false
        host.call("XiangUpdate", fn, JSONArray()) { v, e -> result = e ?: v; done = true }
        while (!done) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return result
    }

    private fun idleUntil(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    @Test
    fun blockCheckOpensPageWhoseButtonDownloadsVerifiesAndInstalls() {
        // min and latest are both 5, so the verdict is BLOCK; sha256 and size come from the apk
        // bytes.
        File(app.filesDir, "xiang_config_snapshot.json").writeText("""{"epoch":1,"version":1,"endpoints":{"apexes":["primary.example"]},
            "upgrade":{"minVersionCode":5,"latestVersionCode":5,"url":"https://dl.primary.example/","apk":{"versionCode":5,
            "sha256":"${sha256(apk)}","sizeBytes":${apk.size},"urls":["https://dl1.primary.example/a.apk","https://dl2.primary.example/a.apk"]}}}""")
        // The first source answers 503, so the downloader falls back to the second.
        LoopbackHosts.route("dl1.primary.example") { MockResponse.Builder().code(503).build() }
        LoopbackHosts.route("dl2.primary.example") { MockResponse.Builder().body(Buffer().write(apk)).build() }
        val pm = shadowOf(app.packageManager)
        // Install permission is granted up front, so no settings page comes in between.
        pm.setCanRequestPackageInstalls(true)
        // The installed app and the archive carry the same signature "0a0b", so the signature
        // check passes.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        // Registered at update/5.apk, where the downloader writes version 5.
        pm.setPackageArchiveInfo(File(app.filesDir, "update/5.apk").path, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 5; signatures = arrayOf(Signature("0a0b"))
        })
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("IDLE", (call("state") as Map<*, *>)["state"])

        val verdict = call("check") as Map<*, *>
        assertEquals("BLOCK", verdict["verdict"])
        assertEquals(5, (verdict["section"] as Map<*, *>)["minVersionCode"])
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(UpgradeBlockActivity::class.java.name, opened.component!!.className)
        val page = Robolectric.buildActivity(UpgradeBlockActivity::class.java, opened).setup().get()
        val seen = ArrayList<String>()
        // Records the state name of each update the updater sends out.
        AppUpdater.listeners += { s -> seen += describe(s)["state"] as String }
        // Depth-first search for the first Button.
        fun button(v: android.view.View): Button? = v as? Button ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }
        button(page.window.decorView)!!.performClick()
        idleUntil { AppUpdater.state is AppUpdater.State.Ready }
        // distinct() because DOWNLOADING repeats with each progress report.
        assertEquals(listOf("PROBING", "DOWNLOADING", "VERIFYING", "READY"), seen.distinct())
        assertEquals("READY", (call("state") as Map<*, *>)["state"])
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The file is handed to the installer as a content URI under the app's update provider
        // authority.
        assertEquals("content://org.obvavo.xiang.store.xiangupdate/update/5.apk", installer.dataString)
    }
}
