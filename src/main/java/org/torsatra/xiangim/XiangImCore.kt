/*
 * Wraps the WKIM SDK for a JS bridge. A per-app singleton initialises the SDK on connect,
 * registers connection, conversation, message, cmd, history-sync and upload listeners, and
 * forwards their events through fire to the currently attached sink. Socket addresses come from
 * AddrTable, which XiangConfig can refresh at runtime. TSDD HTTP calls run through TsddApi with
 * tsddToken, mostly on the io pool. attachModule must come before connect, because connect ignores
 * any owner that is not the current sink. Capability calls throw until connect sets ready.
 * Switching or disconnecting an account removes the keyed listeners and clears the uid and token.
 */
package org.torsatra.xiangim

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.modules.network.OkHttpClientProvider
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.entity.WKChannel
import com.lorvevan.wukongim.entity.WKMsg
import com.lorvevan.wukongim.entity.WKSendOptions
import com.lorvevan.wukongim.entity.WKSyncChannelMsg
import com.lorvevan.wukongim.entity.WKSyncExtraMsg
import com.lorvevan.wukongim.entity.WKSyncRecent
import com.lorvevan.wukongim.entity.WKUIConversationMsg
import com.lorvevan.wukongim.interfaces.IGetAddressList
import com.lorvevan.wukongim.interfaces.IGetOrSyncHistoryMsgBack
import com.lorvevan.wukongim.message.WkAddr
import com.lorvevan.wukongim.message.WkTls
import com.lorvevan.wukongim.msgmodel.WKImageContent
import com.lorvevan.wukongim.msgmodel.WKTextContent
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import org.torsatra.xiangconfig.BAKED_IM_ADDRS
import org.torsatra.xiangconfig.XiangConfig
import org.torsatra.xiangconfig.sdkHost
import org.torsatra.xiangim.push.XiangPush
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * IM 业务内核 —— 单例持 WKIM,注册 Listener,实现各能力。
 *
 * 地址表由 AddrTable 维护;TSDD 走 okhttp(connect 时设 tsddToken)。
 * IO 行为进 executor;事件经 fire 回灌给已 attach 的 bridge module。
 */
class XiangImCore(private val app: Context) {
    /**
     * shared holds the one core per process; forApp creates it on first use.
     */
    companion object {
        private var shared: XiangImCore? = null
        private const val LISTENER_KEY = "xiang_im"

        /**
         * The lock is the companion object. The first Context passed wins, and later calls return
         * that same instance whatever Context they pass.
         */
        @Synchronized
        fun forApp(app: Context): XiangImCore =
            shared ?: XiangImCore(app).also { shared = it }
    }

    /**
     * Seeded from the config at construction; connect and the config listener replace its contents
     * later.
     */
    private val table = AddrTable(XiangConfig.imAddrs())
    /**
     * Fetched on first use, so the client is the one React Native networking provides.
     */
    internal val http: OkHttpClient by lazy { OkHttpClientProvider.getOkHttpClient() }
    private val io = Executors.newCachedThreadPool { r -> Thread(r, "xiang-im-io").apply { isDaemon = true } }
    /** 会话刷新事件单线程串行派发。 */
    private val convExec = Executors.newSingleThreadExecutor { r -> Thread(r, "xiang-im-conv").apply { isDaemon = true } }

    /** JS 侧监听回调(attachModule 挂上,detachModule 摘除)。 */
    @Volatile private var eventSink: ((String, Bundle) -> Unit)? = null
    /**
     * Both attach/detach and fire take this lock, so a sink swap cannot interleave with a delivery
     * in progress.
     */
    private val eventLock = Any()
    /** 当前操作用户的 uid——已连接会话的身份;fire 用它当双身份守卫(防 A 离场的追赶事件经 B 的 sink 出去)。 */
    @Volatile private var myUid: String = ""
    /**
     * Stays null until the first reportConnection.
     */
    @Volatile private var connState: String? = null// 最近一次连接态,connectionState() 读取

    /** TSDD HTTP 令牌:connect 时设置,断开账号时清空。 */
    @Volatile internal var tsddToken: String = ""

    // ready:SDK init 完成后才允许各能力调用 SDK;started:本账号的监听与连接已建立
    @Volatile private var ready = false
    /**
     * Read and written only from connect and disconnectAccount, which run under the instance lock.
     */
    private var started = false

    /**
     * check throws IllegalStateException, so callers get an exception instead of touching an
     * uninitialised SDK.
     */
    private fun requireReady() {
        check(ready) { "XiangIm 尚未连接(connect() 未完成),本次调用不碰 SDK 库" }
    }

    /**
     * 初始化 SDK 单例 + 注册监听 + 地址表热更新,并立即 connect。
     * 已启动且账号不变时重复调用只更新 token,不重复注册、不重复 connect。
     */
    @Synchronized
    fun connect(uid: String, imToken: String, tsddToken: String, owner: (String, Bundle) -> Unit) {
        // 只接受当前 attach 的 owner 发起的 connect,拒绝过期 module 的旧调用
        if (eventSink !== owner) return
        // Example: running as "a" and connect("b") arrives; disconnectAccount resets started to
        // false, so the code below initialises again as "b".
        if (started && myUid != uid) {
            // 账号切换：先断旧账号（IM + 推送）
            disconnectAccount()
        }
        this.tsddToken = tsddToken
        this.myUid = uid
        // Same uid while already started: only the token and uid above are refreshed, and no
        // listeners are added twice.
        if (started) return
        started = true

        // init must run before ready is set, since requireReady gates every other SDK call on
        // ready.
        val wk = WKIM.getInstance()
        wk.init(app, uid, imToken)
        ready = true
        // 地址表热更新
        XiangConfig.setListener { res -> table.replace(res.im ?: BAKED_IM_ADDRS); WkTls.setPins(res.pins) }
        // Applied once now, so the table is current even if the config listener never fires.
        table.replace(XiangConfig.imAddrs())
        WkTls.setPins(XiangConfig.imPins())
        // 地址表注入 + 胜出回写
        wk.connectionManager.addOnGetAddressListListener(object : IGetAddressList {
            // Entries are returned in table order, and the winner index below refers to that same
            // order.
            override fun getAddressList(): List<WkAddr> =
                table.all().map { WkAddr.parse(sdkHost(it), it.port) }
            // The SDK reports which address connected, and the table records it as the winner.
            override fun onAddressWinner(index: Int) { table.onWinner(index) }
        })
        // The single-address path uses the table's current entry.
        wk.connectionManager.addOnGetIpAndPortListener { listener ->
            val addr = table.current()
            listener.onGetSocketIpAndPort(sdkHost(addr), addr.port)
        }
        // 连接态(SDK 状态码 → JS 侧状态名)
        wk.connectionManager.addOnConnectionStatusListener(LISTENER_KEY) { code, reason ->
            val state = when (code) {
                // SDK code → JS state: 1 connected, 0 or 5 disconnected, 2 kicked, 4 connecting.
                1 -> "connected"
                0, 5 -> "disconnected"
                2 -> "kicked"
                4 -> "connecting"
                else -> null
            }
            // Any other code is dropped; it is neither cached nor reported.
            state ?: return@addOnConnectionStatusListener
            // 连上后触发一次推送重试
            if (state == "connected") XiangPush.retryNow("im")
            // The reason is passed through and included only when it is non-empty.
            reportConnection(state, reason)
        }
        // 会话刷新:按当时的 sink/uid 串行派发给 JS
        wk.conversationManager.addOnRefreshMsgListener(LISTENER_KEY) { msg, _ ->
            val sink = eventSink ?: return@addOnRefreshMsgListener
            // The sink and uid are captured when the event arrives. If the account changes before
            // convExec runs the task, fire's guard drops it.
            val uid = myUid
            // A single thread keeps conversation refreshes in arrival order.
            convExec.execute {
                fire("conversation", convToBundle(msg, lastOf(msg)), sink, uid)
            }
        }
        // 入消息
        registerMsgListeners(wk)
        // 扩展 cmd(syncMessageExtra)
        registerCmdListener(wk)
        // 上传代理(图片 → TSDD OSS)
        registerUploadListener(wk)

        // The connection starts only after every listener is registered, so the first address and
        // status callbacks are handled.
        wk.connectionManager.connection()
        // 安装推送并登记本次会话
        XiangPush.install(app)
        // The push session uses the token just stored.
        XiangPush.sessionReady(tsddToken)
    }

    /**
     * The last state passed to reportConnection, or null before any.
     */
    fun connectionState(): String? = connState

    /** 取群英文码(= customer_code):TSDD channels/{群}/2 取 extra.customer_code。走 okhttp,不缓存。 */
    fun customerCode(groupNo: String): String? {
        // This is a blocking HTTP call on the caller's thread. It returns null if the request
        // fails, if extra is missing, or if customer_code is empty.
        requireReady()
        val resp = TsddApi.getJson(http, tsddToken, "channels/$groupNo/2") ?: return null
        return resp.optJSONObject("extra")?.optString("customer_code").takeUnless { it.isNullOrEmpty() }
    }

    /** 全量会话列表(同步,SDK 本地库;JS 侧从不直触 SDK)。 */
    fun conversations(): List<Bundle> {
        requireReady()
        // Reads every conversation from the SDK's local store and converts each one, with its
        // latest message.
        return WKIM.getInstance().conversationManager.all.map { convToBundle(it, lastOf(it)) }
    }

    /** 会话的最新消息。 */
    private fun lastOf(c: WKUIConversationMsg): WKMsg? =
        c.wkMsg

    @Synchronized
    fun disconnect(owner: (String, Bundle) -> Unit) {
        // A stale module's disconnect is ignored, the same way connect ignores it.
        if (eventSink !== owner) return
        disconnectAccount()
    }

    /** 账号级收尾：断推送 + 断 IM 连接、摘监听、清身份。 */
    private fun disconnectAccount() {
        // The push session ends even when IM was never started.
        XiangPush.sessionEnded()
        if (!started) return
        started = false
        // ready drops before the listeners go, so capability calls fail fast while teardown runs.
        ready = false
        XiangConfig.setListener(null)
        removeListeners()
        WKIM.getInstance().connectionManager.disconnect(true)
        // The uid is cleared before reportConnection. That call's default uid is then "" and
        // matches myUid, so the current sink still receives "disconnected".
        myUid = ""
        tsddToken = ""
        reportConnection("disconnected")
    }

    /** 挂 JS 侧 sink(身份入参,订阅时捕获,detach 比对)。 */
    @Synchronized
    fun attachModule(owner: (String, Bundle) -> Unit) {
        // Replaces any previous sink. From then on the earlier owner's connect, disconnect and
        // captured events are rejected by the identity checks.
        synchronized(eventLock) { eventSink = owner }
    }

    /** 摘 JS 侧 sink(仅当仍是同一 owner 时)。 */
    @Synchronized
    fun detachModule(owner: (String, Bundle) -> Unit) {
        synchronized(eventLock) {
            // Reference comparison, so a late detach from an old module cannot remove a newer
            // module's sink.
            if (eventSink === owner) eventSink = null
        }
    }

    /**
     * Removes only the listeners registered under LISTENER_KEY.
     */
    private fun removeListeners() {
        val wk = WKIM.getInstance()
        wk.connectionManager.removeOnConnectionStatusListener(LISTENER_KEY)
        wk.conversationManager.removeOnRefreshMsgListener(LISTENER_KEY)
        wk.msgManager.removeNewMsgListener(LISTENER_KEY)
        wk.msgManager.removeRefreshMsgListener(LISTENER_KEY)
        wk.cmdManager.removeCmdListener(LISTENER_KEY)
        // 历史同步、上传、地址监听注册时未传 key,这里不摘;其事件经 fire 守卫拦下。
    }

    /**
     * The default arguments are evaluated at call time. Callers that queue work pass the values
     * they captured earlier.
     */
    internal fun fire(name: String, body: Bundle,
             owner: ((String, Bundle) -> Unit)? = eventSink, uid: String = myUid) {
        synchronized(eventLock) {
            // 双身份守卫:owner 仍是当前 sink、且 request 时的 uid 还是当前 uid,才消费(都捕获 by 值)。
            if (owner == null || owner !== eventSink || uid != myUid) return
            // The sink runs while eventLock is held.
            owner(name, body)
        }
    }

    // MARK: 监听注册 + 各能力实现
    private fun registerMsgListeners(wk: WKIM) {
        // Logs each new message's channel, type and seq before the batch is forwarded.
        wk.msgManager.addOnNewMsgListener(LISTENER_KEY) { msgs ->
            for (m in msgs) {
                Log.i("xiang_im_msg", "new channel=${m.channelID} type=${m.type} seq=${m.messageSeq}")
            }
            // Owner and uid are taken at callback time, and kind "new" carries the whole batch.
            fire("message", bundleOfMsgs("new", msgs))
        }
        // A refresh carries one message, wrapped in a list under kind "refresh".
        wk.msgManager.addOnRefreshMsgListener(LISTENER_KEY) { msgs, _ ->
            fire("message", bundleOfMsgs("refresh", listOf(msgs)))
        }
        // 历史：SDK → TSDD message/channel/sync(POST)→ 回灌 WKSyncChannelMsg
        wk.msgManager.addOnSyncChannelMsgListener { channelId, channelType, startSeq, endSeq, limit, pullMode, back ->
            io.execute {
                // Runs on io and forwards the SDK's range and pull parameters unchanged.
                val req = JSONObject()
                    .put("channel_id", channelId).put("channel_type", channelType)
                    .put("start_message_seq", startSeq).put("end_message_seq", endSeq)
                    .put("limit", limit).put("pull_mode", pullMode)
                val resp = TsddApi.postJson(http, tsddToken, "message/channel/sync", req)
                // A failed request passes null back to the SDK instead of a parsed result.
                back.onBack(resp?.let { parseChannelMsg(it) })
            }
        }
    }

    private fun bundleOfMsgs(kind: String, msgs: List<WKMsg>): Bundle =
        Bundle().apply {
            putString("kind", kind)
            // Each message is converted with the uid current at build time.
            putParcelableArrayList("msgs", ArrayList(msgs.map { msgToBundle(it, myUid) }))
        }

    @Throws(JSONException::class)
    private fun parseChannelMsg(o: JSONObject): WKSyncChannelMsg =
        WKSyncChannelMsg().apply {
            // Fields missing from the response default to 0.
            min_message_seq = o.optLong("min_message_seq")
            max_message_seq = o.optLong("max_message_seq")
            more = o.optInt("more")
            // JSONArray 没原生迭代器,自带 length() + getJSONObject(i) 是唯一索引入口
            val msgArr = o.optJSONArray("messages") ?: JSONArray()
            messages = (0 until msgArr.length()).map { i ->
                val m = msgArr.getJSONObject(i)
                WKSyncRecent().apply {
                    message_id = m.optString("message_id")
                    message_seq = m.optInt("message_seq")
                    client_msg_no = m.optString("client_msg_no")
                    from_uid = m.optString("from_uid")
                    channel_id = m.optString("channel_id")
                    // channel_type is narrowed to a Byte, which is the SDK's channel-type width.
                    channel_type = m.optInt("channel_type").toByte()
                    timestamp = m.optLong("timestamp")
                    is_deleted = m.optInt("is_deleted")
                    revoke = m.optInt("revoke")
                    extra_version = m.optLong("extra_version")
                    unread_count = m.optInt("unread_count")
                    readed_count = m.optInt("readed_count")
                    readed = m.optInt("readed")
                    receipt = m.optInt("receipt")
                    setting = m.optInt("setting")
                    expire = m.optInt("expire")
                    // payload is converted only when it is a JSON object; otherwise it is null.
                    payload = m.optJSONObject("payload")?.let { jo -> jsonToMap(jo) }
                    // sync 响应里内嵌的 message_extra 一并解出回灌
                    message_extra = m.optJSONObject("message_extra")?.let { e -> parseExtra(e) }
                }
            }
        }

    /** 巢套 JSONObject → Map<String, Any?>(嵌套 object 递归展平;历史 payload/content_edit 用)。 */
    @Throws(JSONException::class)
    private fun jsonToMap(jo: JSONObject): HashMap<String, Any?> = HashMap<String, Any?>().apply {
        // Example: {"a":{"b":1},"c":null} becomes {a={b=1}, c=null}. Nested arrays stay as
        // JSONArray because only objects recurse.
        for (k in jo.keys()) {
            // optJSONObject 仅在 value 真为 JSONObject 时返回,用 jo.get(k) 拿原 Any 然后判定
            val v = jo.get(k)
            put(k, when (v) {
                is JSONObject -> jsonToMap(v)
                JSONObject.NULL -> null
                else -> v
            })
        }
    }

    /** /message/extra/sync 单条 extra → WKSyncExtraMsg(再水化字段全带上,content_edit 巢套转 Map)。 */
    @Throws(JSONException::class)
    private fun parseExtra(o: JSONObject): WKSyncExtraMsg = WKSyncExtraMsg().apply {
        // Absent strings become "" and absent numbers 0, so the SDK never receives nulls for these
        // fields.
        message_id = o.optString("message_id")
        message_id_str = o.optString("message_id_str")
        revoke = o.optInt("revoke")
        revoker = o.optString("revoker")
        voice_status = o.optInt("voice_status")
        is_mutual_deleted = o.optInt("is_mutual_deleted")
        is_pinned = o.optInt("is_pinned")
        extra_version = o.optLong("extra_version")
        unread_count = o.optInt("unread_count")
        readed_count = o.optInt("readed_count")
        readed = o.optInt("readed")
        edited_at = o.optLong("edited_at")
        // content_edit is null unless it is a JSON object.
        content_edit = o.optJSONObject("content_edit")?.let { jsonToMap(it) }
    }

    private fun registerCmdListener(wk: WKIM) {
        wk.cmdManager.addCmdListener(LISTENER_KEY) { cmd ->
            if (cmd.cmdKey == "syncMessageExtra") {
                val p = cmd.paramJsonObject ?: return@addCmdListener
                val channelId = p.optString("channel_id")
                // A cmd without channel_id triggers no sync.
                if (channelId.isEmpty()) return@addCmdListener
                syncExtra(channelId, p.optInt("channel_type").toByte())
            }
        }
    }

    /** 补拉消息附属态(已读等);满 100 条则 500ms 后续拉 */
    internal fun syncExtra(channelId: String, channelType: Byte) {
        // The whole round runs on io, including the SDK version lookup.
        io.execute {
            val wk = WKIM.getInstance()
            // The request starts from the highest extra version stored locally, so the server
            // returns only newer extras, at most 100 per page.
            val req = JSONObject()
                .put("channel_id", channelId).put("channel_type", channelType)
                .put("extra_version", wk.msgManager.getMsgExtraMaxVersionWithChannel(channelId, channelType))
                .put("limit", 100)
            // A failed request, a missing list or an empty list ends the round silently.
            val resp = TsddApi.postJson(http, tsddToken, "message/extra/sync", req) ?: return@execute
            val arr = resp.optJSONArray("list") ?: return@execute
            if (arr.length() == 0) return@execute
            // JSONArray 无 map，按 index 取出每条 extra
            val list = (0 until arr.length()).map { i -> parseExtra(arr.getJSONObject(i)) }
            // The page is stored in the SDK before any further round starts.
            wk.msgManager.saveRemoteExtraMsg(WKChannel(channelId, channelType), list)
            // A full page schedules another round 500 ms later through the main looper, which
            // re-reads the stored version. Example: 250 pending extras are fetched as 100, then
            // 100, then 50, and the loop stops.
            if (arr.length() >= 100) Handler(Looper.getMainLooper()).postDelayed({ syncExtra(channelId, channelType) }, 500)
        }
    }

    private fun registerUploadListener(wk: WKIM) {
        // The SDK calls this to upload an attachment before sending. Every path ends with exactly
        // one onUploadResult, either here or in the io task.
        wk.msgManager.addOnUploadAttachListener { msg, listener ->
            val content = msg.baseContentMsgModel as? WKImageContent
                ?: return@addOnUploadAttachListener listener.onUploadResult(false, msg.baseContentMsgModel)
            // An image that already has a URL is reported as uploaded without any network call.
            if (!content.url.isNullOrEmpty()) return@addOnUploadAttachListener listener.onUploadResult(true, content)
            val path = content.localPath
            // Without a local file there is nothing to upload.
            if (path.isNullOrEmpty()) return@addOnUploadAttachListener listener.onUploadResult(false, content)
            io.execute {
                // 原图 → OSS 大槽
                // The middle element of the upload URL result is not used.
                val (uploadUrl, _, thumbUploadUrl) = TsddApi.uploadUrls(http, tsddToken, "chat_img", "jpg", msg.channelID, msg.channelType)
                    ?: return@execute listener.onUploadResult(false, content)
                // A failed upload of the full image is reported as a failure, and no thumbnail is
                // attempted.
                val serverUrl = TsddApi.uploadFile(http, tsddToken, uploadUrl, File(path))
                    ?: return@execute listener.onUploadResult(false, content)
                // Success is reported as soon as the full image has its URL, before the thumbnail
                // step.
                content.url = serverUrl
                listener.onUploadResult(true, content)
                // 缩略图 → OSS 小槽(失败不影响原图)
                if (!thumbUploadUrl.isNullOrEmpty()) {
                    // The thumbnail's result is ignored, and its temporary file is deleted after
                    // the attempt.
                    ImagePipeline.thumbnail(File(path), app.cacheDir)?.let {
                        TsddApi.uploadFile(http, tsddToken, thumbUploadUrl, it); it.delete()
                    }
                }
            }
        }
    }

    // 发送选项:带 receipt=1,请求已读回执
    private fun orderMsgOptions(): WKSendOptions =
        WKSendOptions().apply { setting.receipt = 1 }

    /** 发文本 → WKIM → IM 服。返回 0。 */
    fun sendText(channelId: String, channelType: Byte, text: String): Long {
        // Always returns 0.
        requireReady()
        val content = WKTextContent(text)
        val channel = WKChannel(channelId, channelType)
        WKIM.getInstance().msgManager.sendWithOptions(content, channel, orderMsgOptions())
        return 0L
    }

    /** 发图片:本地图片经 ImagePipeline 处理后带宽高交给 WKIM 发送,上传由上传代理完成。返回 0。 */
    fun sendImage(channelId: String, channelType: Byte, localUri: String): Long {
        requireReady()
        // An unreadable or empty pick becomes IllegalArgumentException for the caller.
        val file = resolveLocal(localUri)
            ?: throw IllegalArgumentException("读不到所选图片:$localUri")
        // The pipeline yields the processed file and its width and height, or null on failure.
        val (full, w, h) = ImagePipeline.main(file, app.cacheDir)
            ?: throw IllegalStateException("图片处理失败")
        val content = WKImageContent(full.absolutePath)
        content.width = w
        content.height = h
        // The content has a local path and no URL, so the upload listener above performs the
        // upload.
        WKIM.getInstance().msgManager.sendWithOptions(content, WKChannel(channelId, channelType), orderMsgOptions())
        return 0L
    }

    /** 本地 URI(file:// / content:// / /path)→ 可读 File;content:// 复制为缓存副本。 */
    private fun resolveLocal(uri: String): File? {
        // Any exception while resolving, including the !! checks, yields null.
        return try {
            val f = when {
                uri.startsWith("file://") -> File(Uri.parse(uri).path!!)
                uri.startsWith("content://") -> {
                    val out = File(app.cacheDir, "xiang_pick_${System.currentTimeMillis()}")
                    app.contentResolver.openInputStream(Uri.parse(uri))!!.use { i -> FileOutputStream(out).use { i.copyTo(it) } }
                    out
                }
                else -> File(uri)
            }
            // A missing or zero-length file is treated as unreadable.
            if (f.isFile && f.length() > 0) f else null
        } catch (e: Exception) { null }
    }

    /** 拉历史(SDK getOrSyncHistoryMessages,最多等 10 秒,超时返回空)。 */
    fun history(channelId: String, channelType: Byte, limit: Int, beforeSeq: Long): List<Bundle> {
        requireReady()
        // The SDK answers through a callback, so the caller's thread waits on the latch.
        val latch = CountDownLatch(1)
        val ref = AtomicReference<List<Bundle>>(emptyList())
        WKIM.getInstance().msgManager.getOrSyncHistoryMessages(
            channelId, channelType, beforeSeq, false, 1, limit, 0L, object : IGetOrSyncHistoryMsgBack {
                override fun onResult(msgs: MutableList<WKMsg>?) {
                    // A null message list is stored as an empty result.
                    ref.set((msgs ?: emptyList()).map { msgToBundle(it, myUid) })
                    latch.countDown()
                }
                override fun onSyncing() {}
            })
        // The wait ends after 10 seconds even without a callback, and ref then still holds the
        // empty list.
        latch.await(10, TimeUnit.SECONDS)
        return ref.get()
    }

    /** 已读上报:POST `message/readed`,再调 syncExtra 拉回最新 extra 写入 SDK 本地库。 */
    fun markRead(channelId: String, channelType: Byte, messageIds: List<String>) {
        requireReady()
        // An empty id list skips the POST, but syncExtra still runs.
        if (messageIds.isNotEmpty()) {
            // The POST runs on io, so markRead returns without waiting for it.
            io.execute {
                val req = JSONObject()
                    .put("message_ids", JSONArray(messageIds))
                    .put("channel_id", channelId).put("channel_type", channelType)
                // The response is ignored, and syncExtra runs even if the POST failed.
                TsddApi.postJson(http, tsddToken, "message/readed", req)
                // 已读落库后再拉 extra,否则拉回的是旧的 readedCount
                syncExtra(channelId, channelType)
            }
        } else syncExtra(channelId, channelType)
    }

    /** 上报一次连接态并缓存。 */
    internal fun reportConnection(state: String, reason: String? = null) {
        // Cached before fire, so connectionState reflects the state even when no sink is attached.
        connState = state
        val obj = Bundle().apply {
            putString("state", state)
            // An empty reason is left out of the bundle.
            if (!reason.isNullOrEmpty()) putString("reason", reason)
        }
        fire("connection", obj)
    }
}
