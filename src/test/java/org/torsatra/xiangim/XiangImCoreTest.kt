package org.torsatra.xiangim

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Bundle
import android.os.Looper
import com.facebook.react.ReactApplication
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.entity.WKChannel
import com.lorvevan.wukongim.entity.WKSendOptions
import com.lorvevan.wukongim.msgmodel.WKImageContent
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent
import expo.modules.ExpoReactHost
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import loopback.ApiHost
import loopback.LoopbackHosts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.obvavo.xiang.store.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.torsatra.edgesign.EdgeSignLifecycle

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XiangImCoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /** 一个 JS 侧 sink:按身份区分,记下收到的事件。 */
    private class Sink : (String, Bundle) -> Unit {
        val got = CopyOnWriteArrayList<Pair<String, Bundle>>()
        override fun invoke(name: String, body: Bundle) { got += name to body }
        fun states() = got.filter { it.first == "connection" }.map { it.second.getString("state") }
        fun msgs(): List<Bundle> = got.filter { it.first == "message" }.flatMap { it.second.getParcelableArrayList<Bundle>("msgs")!! }
    }

    @Before
    fun loopback() {
        // 应用在本测试前已装好 client:打开环回后重装一次;内核是进程单例,每个测试用新的
        System.setProperty(LoopbackHosts.SETTING, "true")
        EdgeSignLifecycle().onCreate(app)
        ApiHost.install()
        ReflectionHelpers.setStaticField(XiangImCore::class.java, "shared", null)
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
    }

    @Test
    fun moduleConnectsSendsTextAndImageReadsHistoryMarksReadAndDisconnects() {
        ApiHost.channels["2/m1"] = JSONObject().put("customer_code", "XS7")
        val seeded = ApiHost.add("m1", 2, "c9", 100, JSONObject().put("type", 1).put("content", "在吗"))
        val host = (app as ReactApplication).reactHost as ExpoReactHost
        val js = Sink()
        host.onEvent = { _, n, b -> js(n, b!!) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fun call(fn: String, args: String = "[]"): Result<Any?> {
            val q = LinkedBlockingQueue<Result<Any?>>()
            host.call("XiangIm", fn, JSONArray(args)) { v, e -> q += if (e != null) Result.failure(e) else Result.success(v) }
            return q.poll(15, TimeUnit.SECONDS)!!
        }

        assertTrue(call("sendText", """["m1", 2, "x"]""").exceptionOrNull()!!.message!!.startsWith("XiangIm 尚未连接"))
        call("connect", """["u1", "imt", "s1"]""").getOrThrow()
        assertEquals(listOf("connecting", "connected"), js.states())
        assertEquals("connected", call("getConnectionState").getOrThrow())

        call("sendText", """["m1", 2, "营业中"]""").getOrThrow()
        await("conversation") { js.got.any { it.first == "conversation" } }
        assertEquals(listOf("营业中", "sent", true), js.msgs().single().run { listOf(getString("text"), getString("status"), getBoolean("isMine")) })
        assertEquals("营业中", js.got.last { it.first == "conversation" }.second.getString("lastText"))

        val photo = jpeg(app.cacheDir, 2600, 2000, ExifInterface.ORIENTATION_ROTATE_90)
        call("sendImage", """["m1", 2, "file://${photo.absolutePath}"]""").getOrThrow()
        await("image") { js.msgs().size == 2 }
        val img = js.msgs()[1]
        assertEquals(listOf("image", 984, 1280), listOf(img.getString("type"), img.getInt("width"), img.getInt("height")))
        val path = img.getString("url")!!.removePrefix("https://media.primary.example/")
        await("thumbnail") { ApiHost.files.containsKey("thumb/$path") }
        val thumb = ApiHost.files["thumb/$path"]!!
        assertEquals(480, BitmapFactory.decodeByteArray(thumb, 0, thumb.size).width)
        assertEquals(1280, BitmapFactory.decodeByteArray(ApiHost.files[path], 0, ApiHost.files[path]!!.size).height)

        @Suppress("UNCHECKED_CAST")
        val history = call("history", """["m1", 2, 20, 0]""").getOrThrow() as List<Bundle>
        assertTrue(history.any { it.getString("messageId") == seeded.id && it.getString("text") == "在吗" })

        call("markRead", """["m1", 2, ["${seeded.id}"]]""").getOrThrow()
        await("readedCount") { js.got.any { it.first == "message" && it.second.getString("kind") == "refresh" } }
        assertEquals(1, js.msgs().last().getInt("readedCount"))
        assertEquals(setOf("s1"), seeded.readers)

        assertEquals("XS7", call("customerCode", """["m1"]""").getOrThrow())
        call("disconnect").getOrThrow()
        assertEquals("disconnected", js.states().last())
        assertTrue(call("conversations").isFailure)
    }

    @Test
    fun ownerAndUidGuards() {
        val core = XiangImCore.forApp(app)
        val a = Sink(); val b = Sink()
        core.attachModule(a)
        core.connect("u1", "i", "s", b)   // 非当前 owner 的 connect 不生效
        assertTrue(runCatching { core.conversations() }.isFailure)
        core.connect("u1", "i", "s", a)
        core.disconnect(b)
        assertEquals("connected", core.connectionState())
        core.fire("x", Bundle(), a, "u0")
        core.fire("x", Bundle(), b)
        assertTrue(a.got.none { it.first == "x" } && b.got.isEmpty())

        core.connect("u2", "i", "s2", a)   // 换账号:先断旧账号再连
        assertEquals(listOf("connecting", "connected", "disconnected", "connecting", "connected"), a.states())
        assertEquals("u2", WKIM.getInstance().uid)
        core.connect("u2", "i", "s3", a)   // 同账号:只换 token
        assertEquals(5, a.states().size)
        assertEquals("s3", core.tsddToken)

        core.detachModule(b)
        core.fire("y", Bundle())
        core.detachModule(a)
        core.fire("z", Bundle())
        assertEquals(listOf("y"), a.got.map { it.first }.filter { it in setOf("y", "z") })
        core.attachModule(a)
        core.disconnect(a)
        assertEquals("disconnected", a.states().last())
        assertEquals("", core.tsddToken)
    }

    @Test
    fun syncExtraPagesByHundredAndUploadListenerBranches() {
        val extraSyncs = AtomicInteger()
        LoopbackHosts.route(ApiHost.HOST) { req ->
            if (req.url.encodedPath == "/v1/message/extra/sync") extraSyncs.incrementAndGet()
            ApiHost.handle(req)
        }
        repeat(150) { i ->
            ApiHost.add("p1", 2, "c", 1, JSONObject().put("type", 1)).apply { readers += "r"; extraVersion = i + 1L }
        }
        val core = XiangImCore.forApp(app)
        val a = Sink()
        core.attachModule(a)
        core.connect("u3", "i", "", a)
        val mm = WKIM.getInstance().msgManager
        core.tsddToken = "s"
        core.syncExtra("p1", 2)
        await("page 1") { mm.getMsgExtraMaxVersionWithChannel("p1", 2) == 100L }
        assertEquals(1, extraSyncs.get())
        // 下一页经主线程延后 500ms
        await("page 2") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); mm.getMsgExtraMaxVersionWithChannel("p1", 2) == 150L }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); Thread.sleep(100)
        assertEquals(2, extraSyncs.get())

        // 上传代理:已有 URL 直接成功;无本地路径、非图片失败;本地图在服务端拒绝时失败,接受时带回 URL
        fun send(c: WKMediaMessageContent) = mm.sendWithOptions(c, WKChannel("up1", 2), WKSendOptions())
        send(WKImageContent(null).apply { url = "https://x.example/y.jpg" })
        send(WKImageContent(""))
        send(object : WKMediaMessageContent() {})
        core.tsddToken = ""
        send(WKImageContent(jpeg(app.cacheDir, 40, 30).absolutePath))
        await("refused upload") { a.msgs().size == 4 }
        core.tsddToken = "s"
        send(WKImageContent(jpeg(app.cacheDir, 40, 30).absolutePath))
        await("upload") { a.msgs().size == 5 }
        assertEquals(listOf("sent", "failed", "failed", "failed", "sent"), a.msgs().map { it.getString("status") })
        assertEquals("https://x.example/y.jpg", a.msgs()[0].getString("url"))
        assertTrue(a.msgs()[4].getString("url")!!.startsWith("https://media.primary.example/chat_img/2/up1/"))
        core.disconnect(a)
    }
}
