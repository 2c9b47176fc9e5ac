/*
 * Fetches a signed remote configuration, validates it, and makes it the process-wide current
 * setting, keeping the previously installed one on any failure. At startup, installSnapshot
 * synchronously rebuilds state from the on-disk snapshot or the baked table. refreshAsync then
 * runs refresh on a background thread, which tries each bootstrap apex in turn: fetch gets the
 * body, accept checks the envelope, key generation and version, and parsePayload with parseIm
 * checks the fields. Only a fully accepted payload is written as the snapshot and passed to
 * install, which configures Apexes, swaps the volatile current and notifies the listener.
 */
package org.torsatra.xiangconfig

import android.content.Context
import android.util.Log
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.torsatra.config.Arbiter
import org.torsatra.config.AtomicFile
import org.torsatra.config.Envelope
import org.torsatra.config.KeyGenStore
import org.torsatra.config.Keyring
import org.torsatra.config.Meta
import org.torsatra.config.SchemaValidator
import org.torsatra.config.Verifier
import org.torsatra.config.VerifyResult
import org.torsatra.contract.UpgradeSection
import org.torsatra.edgesign.Apexes
import org.torsatra.edgesign.EdgeSignLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * cfg 信封拉取引擎:拉取签名配置,验签 + keyGen 门禁 + 版号仲裁全过才装配并落盘快照。
 * 拉取/解析/验签/版号仲裁任一失败 → 维持上一份已装配置(起点为出厂表)。
 */
object XiangConfig {

    /** payload 装配的结果。`im`/`pins` 为 `null` 表示 payload 未携带;`labels` 缺省为空。 */
    data class Result(
        val apexes: List<String>,
        val im: List<ImAddr>?,
        val pins: List<String>?,
        val meta: Meta?,
        val source: String,
        val labels: Map<String, String> = emptyMap(),
        val upgrade: UpgradeSection? = null,
    )

    /** 拉取 URL 的末段统一替换为此文件名。 */
    const val CONFIG_FILE = "store.json"
    /**
     * Backs the KeyGenStore: its minKeyGen is the floor handed to the verifier, and it is raised
     * only after a payload passes every check.
     */
    private const val KEYGEN_FILE = "xiang_config_keygen"
    private const val TAG = "xiang_cfg"
    /** filesDir 下的持久配置快照(原子覆盖,仅远端拉取全部校验通过才更新)。 */
    private const val SNAPSHOT_FILE = "xiang_config_snapshot.json"
    /**
     * Requires at least one dot, with lowercase letters, digits or hyphens only, so
     * "a.example.com" matches but "localhost" and "A.example.com" do not.
     */
    private val HOSTNAME = Regex("""^[a-z0-9-]+(\.[a-z0-9-]+)+$""")
    /**
     * Exactly 43 base64 characters followed by a single "=", 44 characters in all.
     */
    private val SPKI_PIN = Regex("""^[A-Za-z0-9+/]{43}=$""")
    /** labels 的键/值格式。 */
    private val LABEL = Regex("""^[a-z0-9-]+$""")
    /** 出厂/失败兜底。 */
    private val BAKED = Result(
        apexes = listOf(Apexes.CANONICAL),
        im = null,
        pins = null,
        meta = null,
        source = "baked",
        labels = emptyMap(),
    )

    /**
     * Volatile so readers on other threads see the value the "xiang-config" thread installs; it is
     * always replaced whole, never modified in place.
     */
    @Volatile private var current: Result = BAKED
    /**
     * Called on whichever thread runs install: the caller of installSnapshotSync, or the
     * "xiang-config" thread.
     */
    @Volatile private var listener: ((Result) -> Unit)? = null

    /** IM 地址列表(当前配置无 → 出厂地址表)。 */
    fun imAddrs(): List<ImAddr> = current.im ?: BAKED_IM_ADDRS

    /**
     * Unlike imAddrs there is no fallback: null whenever the installed config has no imPins,
     * including the baked one.
     */
    fun imPins(): List<String>? = current.pins

    fun upgrade(): UpgradeSection? = current.upgrade

    /**
     * A listener set after installSnapshotSync is not told about the snapshot install, only about
     * later ones.
     */
    fun setListener(l: ((Result) -> Unit)?) { listener = l }

    /** 同步、无网:从 filesDir 读持久快照装配,再挂上 Apexes 持久化。 */
    fun installSnapshotSync(app: Context, appId: String) {
        // The snapshot is installed, and so given to Apexes.configure, before Apexes persistence
        // is attached.
        installSnapshot(app.filesDir, appId)
        EdgeSignLifecycle.attachApexPersistence(app)
    }

    /** 同步读持久快照装配;缺失/读不出/畸形 → 出厂表。 */
    internal fun installSnapshot(dir: File, appId: String): Unit {
        // A missing file and a read error both leave raw null, which falls back to the baked table
        // with no warning.
        val raw = runCatching { File(dir, SNAPSHOT_FILE).takeIf { it.exists() }?.readText() }.getOrNull()
        // parse applies needsIm, so a snapshot without "im" is rejected for any appId other than
        // "store".
        val r = raw?.let { parse(it, appId) }
        if (raw != null && r == null) warn("快照畸形,用出厂表")
        // The snapshot skips signature and version checks; its meta becomes the baseline Arbiter
        // compares later remote payloads against. idx -1 only marks the log line.
        install(r?.copy(source = "snapshot") ?: BAKED, "snapshot", -1, "无")
    }

    /**
     * 立即返回,在 "xiang-config" 线程跑远端拉取→验签→装配;任何异常静默吞掉。
     * @param calls 默认 [plainClient],测试可注入 fake。
     */
    fun refreshAsync(app: Context, appId: String, calls: Call.Factory = plainClient(app)): Unit {
        // Returns at once; every exception from refresh is swallowed, so a failed refresh leaves
        // current untouched and reports nothing to the caller.
        Thread({ runCatching { refresh(app.filesDir, appId, calls) } }, "xiang-config").start()
    }

    /** 无缓存、短超时的单发 client。 */
    fun plainClient(app: Context): OkHttpClient =
        OkHttpClientProvider.createClientBuilder(app).cache(null)
            .connectTimeout(5, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS)
            .build()

    /**
     * 按 Apexes.bootstrap() 的顺序逐个候选主域拉取,首个通过全部校验的配置即装配并落盘快照。
     * 拉取或校验失败 → 试下一个候选;全部失败 → 不动当前配置。
     */
    internal fun refresh(
        dir: File,
        appId: String,
        calls: Call.Factory,
        url: String = "https://cfg.primary.example/config.json",
        keyring: Keyring = Keyring.parse("6d759ccace4a:1:MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyRpocp0vtNFw9V8Djv10+GJbuHa5BaqQISIazAsrkHZ+HVI04+lrpnvcl1PVDL0We7iMSjRNu4G0v1qvyRtGpw==;11aca13016ef:2:MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEogGrzLM5+y+CfVo5UvGEHe0v+Jx0d/3YxjS5OpGHlcyukXsTnT/4WTleau6V1UX1WPiZzmKqxYptFYtIw3JiZQ==;"
            .removeSuffix(";")),
    ): Unit {
        // A null result covers empty and malformed strings as well as schemes other than http and
        // https.
        val parsedUrl = url.toHttpUrlOrNull()
        if (parsedUrl == null) {
            warn("配置源为空或非法(「$url」),不拉取")
            return
        }
        // URL 末段替换为 CONFIG_FILE。
        val configUrl = parsedUrl.newBuilder().setPathSegment(parsedUrl.pathSize - 1, CONFIG_FILE).build()
        // The store is created with the keyring's highest generation.
        val keyGen = KeyGenStore(File(dir, KEYGEN_FILE), keyring.maxGeneration)
        // The index i is only used in the install log line.
        for ((i, apex) in Apexes.bootstrap().withIndex()) {
            val candidate = Apexes.rewriteTo(configUrl, apex)
            val host = candidate.host
            val body = fetch(calls, candidate) ?: continue   // 拉取失败 → 下一主域
            val parsed: Pair<Result, String>? = accept(body, keyring, keyGen, appId, host)
            // The snapshot is written before install, and a write failure is logged but does not
            // stop the install.
            if (parsed != null) {
                // 校验全过才原子覆盖快照。
                runCatching { AtomicFile.write(File(dir, SNAPSHOT_FILE), parsed.second.toByteArray(Charsets.UTF_8)) }
                    .onFailure { warn("$host 快照落盘失败:${it.message}") }
                install(parsed.first.copy(source = "remote:$apex"), apex, i, host)
                return
            }
            // 校验不过 → 试下一主域
        }
    }

    /** 单发 fetch。非 2xx 或异常 → null。 */
    private fun fetch(calls: Call.Factory, url: HttpUrl): String? = try {
        // execute blocks the "xiang-config" thread; use closes the response on both branches.
        calls.newCall(Request.Builder().url(url).build())
            .execute().use { r ->
                if (r.isSuccessful) r.body.string() else { warn("${url.host} 失败:HTTP ${r.code}"); null }
            }
    } catch (e: Exception) { warn("${url.host} 失败:${e.javaClass.simpleName} ${e.message}"); null }

    /**
     * 信封验签 + keyGen 门禁 + 版号仲裁,只返回不落盘。任一不过 → null。
     * 返回 `(Result, 验过的 payload 原串)`,后者供 [refresh] 落盘快照。
     */
    private fun accept(body: String, keyring: Keyring, keyGen: KeyGenStore, appId: String, host: String): Pair<Result, String>? {
        val env = Envelope.parse(body) ?: run { warn("$host 失败:信封畸形"); return null }
        // Signatures from keys below the stored minimum generation are expected to be refused
        // here.
        val v = Verifier(keyring).verify(env, keyGen.minKeyGen())
        if (v !is VerifyResult.Accepted) { warn("$host 失败:验签不过($v)"); return null }
        // This exact text is what gets saved as the snapshot.
        val text = String(v.payloadBytes, Charsets.UTF_8)
        val payload = runCatching { JSONObject(text) }.getOrNull() ?: run { warn("$host 失败:payload 不是 JSON"); return null }
        // payload.keyGen 不得超过实际签名键的最大代号。
        val claimedKeyGen = payload.optInt("keyGen", 0)
        // An absent keyGen counts as 0 and always passes. Example: signed by generations [1, 2], a
        // claim of 3 is rejected, while 2 passes and later raises the floor to 2.
        if (claimedKeyGen > (v.signerGens.maxOrNull() ?: 0)) { warn("$host 失败:keyGen 越权提升($claimedKeyGen)"); return null }
        val r = parse(text, appId) ?: run { warn("$host 失败:endpoints 畸形或缺席"); return null }
        // The !! is safe because parsePayload always builds a Meta.
        val meta = r.meta!!
        val installed = current.meta
        // installed is null while the baked table is current.
        if (!Arbiter.judge(meta, installed).accepted) {
            warn("配置版本不新(${meta.epoch}/${meta.version} ≤ ${installed?.epoch}/${installed?.version}),丢弃")
            return null
        }
        // The floor is raised only after every check passes, so a rejected payload can never raise
        // the minimum generation.
        keyGen.raise(claimedKeyGen)
        return r to text
    }

    /** 先配 Apexes,再记 current 并通知 listener。 */
    private fun install(r: Result, apex: String, idx: Int, host: String) {
        // Even when Apexes rejects the table, current is still replaced below.
        if (!Apexes.configure(r.apexes, r.labels)) warn("主域名表被 Apexes 拒(${r.apexes} ${r.labels}),保持原表")
        current = r
        // A baked config logs IM as factory because imAddrs falls back to BAKED_IM_ADDRS when im
        // is null.
        info("配置已装 via $apex idx=$idx: apexes=${r.apexes.size} im=${if (r.source == "baked") "出厂" else (r.im?.size?.toString() ?: "无")} pins=${r.pins?.size ?: "出厂"} ver=${r.meta?.let { "${it.epoch}/${it.version}" } ?: "-"} 请求主机=$host")
        listener?.invoke(r)
    }

    /** json → Result;非 JSON 或校验不过 → null。 */
    private fun parse(text: String, appId: String): Result? = runCatching { JSONObject(text) }.getOrNull()?.let { o -> parsePayload(o, needsIm(appId)) }

    /** 除 "store" 外都需要 IM 地址。 */
    internal fun needsIm(appId: String): Boolean = appId != "store"

    /** 解析并严格校验 payload;任一字段缺失或不合法 → null。 */
    internal fun parsePayload(o: JSONObject, needsIm: Boolean): Result? {
        // epoch/version 缺失、非数字或为负 → 整条拒收。
        val epoch = (o.opt("epoch") as? Number)?.toInt() ?: return null
        // A non-integral epoch is truncated by toInt rather than rejected.
        val version = (o.opt("version") as? Number)?.toLong() ?: return null
        if (epoch < 0 || version < 0) return null
        // A missing or non-object "endpoints" rejects the whole payload.
        val ep = o.opt("endpoints") as? JSONObject ?: return null
        // 主域名表:每项都须是合法主机名,空表 = 整条拒收。
        val apexes = (ep.opt("apexes") as? JSONArray)?.let { a -> (0 until a.length()).map { a.opt(it) as? String ?: return null }.also { s -> if (!s.all(HOSTNAME::matches)) return null } } ?: return null
        // The entries are checked one by one above; an empty array still reaches here and is
        // rejected.
        if (apexes.isEmpty()) return null
        val im = if (needsIm) {
            (ep.opt("im") as? JSONArray)?.let { parseIm(it) } ?: return null
        } else null
        // imPins 可缺省/为 null;存在时须是全为合法 SPKI pin 的数组。
        val pins = ep.opt("imPins")?.let { pinsOpt ->
            if (pinsOpt == JSONObject.NULL) null else {
                // A present non-array rejects everything, while an empty array gives a non-null
                // empty list, because all on an empty list is true.
                val pinArray = pinsOpt as? JSONArray ?: return null
                (0 until pinArray.length()).map { i -> pinArray.opt(i) as? String ?: return null }.also { s -> if (!s.all(SPKI_PIN::matches)) return null }
            }
        }

        // labels 可缺省/为 null;存在时键/值须合法、键不得为 "cfg"、值不得重复。
        val labels = ep.opt("labels")?.takeIf { it != JSONObject.NULL }?.let { lo ->
            (lo as? JSONObject ?: return null).let { lobj ->
                val m = HashMap<String, String>()
                for (k in lobj.keys()) {
                    val v = lobj.opt(k) as? String ?: return null
                    if (k == "cfg") return null   // cfg 为保留名
                    if (!LABEL.matches(k) || !LABEL.matches(v)) return null
                    m[k] = v
                }
                // Example: {"a":"x","b":"x"} gives a value set of size 1 against 2 entries, so it
                // is rejected.
                if (m.values.toSet().size != m.size) return null
                m
            }
        } ?: emptyMap()
        val upgrade = SchemaValidator.parseUpgrade(o)
        // source is left blank here; installSnapshot and refresh set it with copy.
        return Result(apexes, im, pins, Meta(epoch, version), "", labels, upgrade)
    }

    /**
     * IM 节点数组 → ImAddr 列表;任一项不合法或结果为空 → null。
     * 每项拼成 `{scheme}://{host}[@ip]:{port}`,scheme 缺省为 tcp,IPv6 的 ip 加方括号。
     */
    private fun parseIm(arr: JSONArray): List<ImAddr>? {
        val items = (0 until arr.length()).map { i ->
            val n = arr.opt(i) as? JSONObject ?: return null
            val host = n.opt("host") as? String ?: return null
            if (!HOSTNAME.matches(host)) return null
            val port = (n.opt("port") as? Number)?.toInt() ?: return null
            // A missing or JSON null scheme defaults to "tcp", but any other non-string value
            // rejects the whole array.
            val scheme = n.opt("scheme").let { if (it == null || it == JSONObject.NULL) "tcp" else it as? String ?: return null }
            val ip = n.opt("ip").let { if (it == null || it == JSONObject.NULL) null else it as? String ?: return null }
            val ipSuffix = if (ip == null) "" else if (ip.contains(':')) "@[$ip]" else "@$ip"
            "$scheme://$host$ipSuffix:$port"
        }
        // An empty array returns null, which rejects the payload whenever needsIm is true.
        if (items.isEmpty()) return null
        // The nodes are joined with commas and parsed with an empty fallback; an empty parse
        // result also becomes null.
        return parseImAddrs(items.joinToString(","), emptyList()).takeIf { it.isNotEmpty() }
    }
    /**
     * Logging errors are swallowed so a log call cannot abort parsing or a refresh.
     */
    private fun warn(m: String) { runCatching { Log.w(TAG, m) } }
    private fun info(m: String) { runCatching { Log.i(TAG, m) } }
}
