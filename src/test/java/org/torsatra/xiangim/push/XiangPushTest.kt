package org.torsatra.xiangim.push

import android.os.Build
import android.os.Looper
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import java.time.Duration
import loopback.ApiHost
import loopback.LoopbackHosts
import org.torsatra.edgesign.EdgeSignLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class XiangPushTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun maker(m: String) = ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", m)
    private fun logs() = ShadowLog.getLogsForTag("xiang_push").map { it.msg }

    /** Runs the main looper until [done] holds (the uploads answer on OkHttp threads). */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertTrue(logs().toString(), done())
    }

    @Test
    fun tokenFromVendorReceiverIsUploadedInSessionRetriedAndUnbound() {
        // 应用在本测试前已装好 client:打开环回后重装一次
        System.setProperty(LoopbackHosts.SETTING, "true")
        EdgeSignLifecycle().onCreate(app)
        ApiHost.install()
        maker("Xiaomi")
        XiangPush.install(app)
        // 无会话 token:服务端拒绝,按退避重试
        XiangPush.sessionReady("")
        idleUntil { logs().any { it.startsWith("POST /v1/user/push_token status=401") } }
        assertTrue(logs().any { it.startsWith("token vendor=mi") })
        assertTrue(ApiHost.pushTokens.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushTokenUploader.retryDelayMs(0)))
        assertTrue(logs().any { it.startsWith("register vendor=mi try=2 why=timer") })

        XiangPush.sessionReady("s1")
        idleUntil { logs().any { it.startsWith("POST /v1/user/push_token status=200") } }
        Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()   // 让 done 回到主线程
        val up = ApiHost.pushTokens.values.single()
        assertEquals("mi", up.getString("vendor"))
        assertEquals("s1", up.getString("session"))
        assertEquals(XiangPush.BUNDLE_ID, up.getString("bundle_id"))
        assertEquals(40, up.getString("token").length)

        XiangPush.sessionEnded()
        idleUntil { logs().any { it.startsWith("DELETE /v1/user/push_token status=200") } }
        assertTrue(ApiHost.pushTokens.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2))
        assertFalse(logs().any { it.contains("try=3") })
        System.clearProperty(LoopbackHosts.SETTING)
    }

    @Test
    fun uploaderUploadsOnlyInSessionKeepsFailuresAndStopsOnSessionEnd() {
        assertEquals(30_000L, PushTokenUploader.retryDelayMs(0))
        assertEquals(60_000L, PushTokenUploader.retryDelayMs(1))
        assertEquals(30 * 60_000L, PushTokenUploader.retryDelayMs(40))

        val calls = ArrayList<Triple<String, String, (Boolean) -> Unit>>()
        val u = PushTokenUploader({ "dev1" }, "b")
        u.setToken("mi", "t1")
        u.flush()
        assertTrue(calls.isEmpty())
        assertTrue(u.needsRetry())

        u.sessionReady { m, p, b, d -> calls += Triple(m, "$p $b", d) }
        assertEquals("POST", calls.single().first)
        assertEquals("/v1/user/push_token {device_id=dev1, bundle_id=b, vendor=mi, token=t1}", calls[0].second)
        calls[0].third(false)
        assertTrue(u.needsRetry())
        u.flush()
        assertEquals(2, calls.size)
        calls[1].third(true)
        assertFalse(u.needsRetry())
        u.flush()
        u.setToken("mi", "t1")
        assertEquals(2, calls.size)

        u.sessionEnded()
        assertEquals("DELETE", calls[2].first)
        assertEquals("/v1/user/push_token?device_id=dev1&bundle_id=b null", calls[2].second)
        assertTrue(u.needsRetry())
        u.flush()
        assertEquals(3, calls.size)

        // 会话结束后才回来的成功不算数
        u.sessionReady { m, p, b, d -> calls += Triple(m, "$p $b", d) }
        u.sessionEnded()
        calls[3].third(true)
        assertTrue(u.needsRetry())
    }

    @Test
    fun pickByMakerAndReceiverFilters() {
        for ((m, v) in listOf("Xiaomi" to "mi", "vivo" to "vivo", "HONOR" to "honor", "Google" to "none")) {
            maker(m)
            assertEquals(v, VendorServices.pick(app).first)
        }
        val r = XiangMiReceiver()
        r.onReceiveRegisterResult(app, MiPushCommandMessage("set-alias", listOf("t"), 0))
        r.onReceiveRegisterResult(app, MiPushCommandMessage("register", listOf(""), 0))
        r.onReceiveRegisterResult(app, MiPushCommandMessage("register", listOf("t"), 70000001))
        XiangVivoReceiver().onReceiveRegId(app, "")
        XiangHonorService().onNewToken(null)
        shadowOf(Looper.getMainLooper()).idle()
        // Uploads that other tests left running may still log their answers here.
        assertEquals(listOf("mi register code=0", "mi register code=70000001"), logs().filter { !it.contains(" /v1/") })
        XiangHonorService().onNewToken("h1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("token vendor=honor head=h1", logs().last())
    }
}
