/*
 * Turns snapshot JSON, already signature-checked elsewhere, into a FullSnapshot in two modes.
 * ingest is the strict path for a fresh payload: it rejects the whole payload with an IngestReject
 * code when meta, keyGen, modules or homeGrid break their rules, and otherwise returns a
 * ValidatedPayload holding meta, keyGen, signer generations, the snapshot and the original bytes.
 * load is the lenient path for stored bytes: it skips the meta and keyGen gates, turns bad modules
 * into off flags, and throws CorruptSnapshotException only for unparsable JSON or a malformed
 * homeGrid. Both modes share the optional section parsers, which never reject: a bad section
 * becomes null or an empty list, is logged, and the rest is kept.
 */
package org.torsatra.config

import android.util.Log

import org.torsatra.contract.Announcement
import org.torsatra.contract.ApkSection
import org.torsatra.contract.BannerItem
import org.torsatra.contract.EndpointList
import org.torsatra.contract.FullSnapshot
import org.torsatra.contract.GridItem
import org.torsatra.contract.ImHost
import org.torsatra.contract.ImTuningSection
import org.torsatra.contract.LocateTuning
import org.torsatra.contract.ModuleFlags
import org.torsatra.contract.SmsRegion
import org.torsatra.contract.UpgradeSection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 校验已验签的快照字节并解析为 [FullSnapshot]。
 *
 * 本类不验签:输入是 [VerifyResult.Accepted] 的 payloadBytes,本类假定字节已可信。
 * 门禁:`keyGen ≤ max(signerGens)`、`modules` 必须是非空的布尔值对象;
 * 未知模块 key 一律裁掉,未文档化字段照常忽略。
 */
public object SchemaValidator {
    /**
     * Gates run in a fixed order and the first failure decides the reject code, e.g. a payload
     * with epoch 0 and an empty modules object reports BAD_META, not BAD_MODULES; the optional
     * sections are parsed only after every gate passes and cannot make ingest fail.
     */
    public fun ingest(
        verified: VerifyResult.Accepted,
        knownModules: Set<String>,
        routes: RoutePolicy,
        onGridItemDropped: (GridItem) -> Unit = { g ->
            Log.w(TAG, "homeGrid 条目被丢弃:route 不在册(id=${g.id}, route=${g.route})")
        },
        bannerImages: BannerImagePolicy = BannerImagePolicy { false },
        onBannerDropped: (String) -> Unit = { why ->
            Log.w(TAG, "banner 条目被丢弃:$why")
        },
    ): IngestResult {
        // Only parseRoot's CorruptSnapshotException is caught here; its message becomes the detail
        // of the MALFORMED_JSON reject.
        val root: JSONObject =
            try {
                parseRoot(verified.payloadBytes)
            } catch (e: CorruptSnapshotException) {
                return IngestResult.Reject(IngestReject.MALFORMED_JSON, e.message.orEmpty())
            }
        // meta() returns null for a missing, non-integer or below-1 epoch or version, so all those
        // cases share this one BAD_META detail.
        val meta = meta(root) ?: return badMeta("epoch/version 缺失、类型非法或 <1")
        // keyGen 必须存在且 ≥ 1
        val keyGen = strictInt(root, "keyGen") ?: return badMeta("keyGen")
        // strictInt lets 0 and negative values through, so this check is what rejects them, e.g.
        // keyGen 0 gives detail "keyGen=0 < 1".
        if (keyGen < 1) return badMeta("keyGen=$keyGen < 1")
        // 门禁:keyGen ≤ max(signerGens)
        val maxGen = verified.signerGens.maxOrNull()
            ?: return IngestResult.Reject(IngestReject.KEYGEN_NOT_AUTHORIZED, "signerGens 为空")
        // keyGen may not exceed the highest generation among the signatures that verified:
        // signerGens [1, 3] allows keyGen 3, while keyGen 4 gives KEYGEN_NOT_AUTHORIZED.
        if (keyGen > maxGen) {
            return IngestResult.Reject(
                IngestReject.KEYGEN_NOT_AUTHORIZED,
                "keyGen=$keyGen > max(signerGens)=$maxGen",
            )
        }
        // A JSON null arrives as JSONObject.NULL, not a JSONObject, so "modules": null is rejected
        // the same way as a missing key.
        val modulesObj =
            root.opt("modules") as? JSONObject
                ?: return IngestResult.Reject(IngestReject.BAD_MODULES, "缺 modules 对象或类型非法")
        // Emptiness is counted before unknown keys are filtered out, so an object whose keys are
        // all unknown passes here and yields an empty flag map.
        if (modulesObj.length() == 0) {
            return IngestResult.Reject(IngestReject.BAD_MODULES, "modules 为空对象")
        }
        // 每个值都必须是布尔;只保留已知模块
        val flags = LinkedHashMap<String, Boolean>()
        val keys = modulesObj.keys()
        // Every value is type-checked, known module or not: with knownModules {"chat"}, {"chat":
        // true, "extra": 1} is rejected because of "extra", while {"chat": true, "extra": false}
        // yields only chat=true.
        while (keys.hasNext()) {
            val k = keys.next()
            val v =
                modulesObj.opt(k) as? Boolean
                    ?: return IngestResult.Reject(IngestReject.BAD_MODULES, "modules.$k 不是布尔值")
            if (k in knownModules) flags[k] = v
        }
        // homeGrid is the last gate; parseGrid returns null only for structural errors, while
        // entries whose route the policy refuses are removed and reported through
        // onGridItemDropped without rejecting the payload.
        val grid = parseGrid(root, routes, onGridItemDropped)
            ?: return IngestResult.Reject(IngestReject.BAD_GRID, "homeGrid 违反最小安全不变量(结构非法或 id 重复)")
        // From here on every parser degrades instead of rejecting; the default bannerImages lambda
        // returns false for every URL, so unless the caller passes another policy every banner is
        // dropped at the image check.
        val banners = parseBanners(root, routes, bannerImages, onBannerDropped)
        val endpoints = parseEndpoints(root)
        val imTuning = parseImTuning(root)
        val upgrade = parseUpgrade(root)
        val announcement = parseAnnouncement(root)
        val locate = parseLocate(root)
        val etaKph = parseNavEtaKph(root)
        val tilesVersion = parseTilesVersion(root)
        val smsRegions = parseSmsRegions(root)
        // The original payloadBytes travel unchanged next to the parsed snapshot, and the flag map
        // keeps known modules in the order modulesObj.keys() returned them.
        return IngestResult.Ok(
            ValidatedPayload(
                meta,
                keyGen,
                verified.signerGens,
                FullSnapshot(
                    ModuleFlags(flags),
                    grid,
                    banners,
                    endpoints,
                    imTuning,
                    upgrade,
                    announcement,
                    locate,
                    etaKph,
                    tilesVersion,
                    smsRegions,
                ),
                verified.payloadBytes,
            ),
        )
    }

    /**
     * Lenient reader for stored bytes: no meta, keyGen or signer checks; with knownModules {chat,
     * map}, a stored {"chat": "yes"} gives chat=false and no entry for map, and a JSON null value
     * also becomes false.
     */
    public fun load(payloadBytes: ByteArray, knownModules: Set<String>): FullSnapshot {
        val root = parseRoot(payloadBytes)
        val modulesObj = root.opt("modules")
        val flags =
            when {
                // A missing modules key yields an empty map, whereas the wrong-type branch below
                // lists every known module as false.
                modulesObj == null ->
                    emptyMap()

                // 类型错:已知模块一律回退关态
                modulesObj !is JSONObject ->
                    knownModules.associateWith { false }

                else ->
                    knownModules.mapNotNull { k -> modulesObj.opt(k)?.let { k to (it as? Boolean ?: false) } }.toMap()
            }
        // No route policy is passed, so every structurally valid entry is kept; structural errors
        // surface as CorruptSnapshotException, the same type parseRoot throws for bad JSON.
        val grid = parseGrid(root, null) ?: throw CorruptSnapshotException("落盘快照的 homeGrid 结构非法(存在但字段缺失/类型错/id 重复)")
        // Banners are read without route or image filtering and their drop notices go to an empty
        // callback; the remaining sections are parsed exactly as in ingest.
        return FullSnapshot(
            ModuleFlags(flags),
            grid,
            parseBanners(root, null, null) { },
            parseEndpoints(root),
            parseImTuning(root),
            parseUpgrade(root),
            parseAnnouncement(root),
            parseLocate(root),
            parseNavEtaKph(root),
            parseTilesVersion(root),
            parseSmsRegions(root),
        )
    }

    /**
     * Null covers both unparsable JSON and invalid epoch or version; nothing else in the payload
     * is looked at.
     */
    public fun readMeta(payloadBytes: ByteArray): Meta? = try {
        meta(parseRoot(payloadBytes))
    } catch (e: CorruptSnapshotException) {
        null
    }

    // ---- 内部 ----

    private fun parseRoot(payloadBytes: ByteArray): JSONObject {
        try {
            // JSONObject(String) requires a top-level object, so a top-level array raises
            // JSONException, which is rethrown as CorruptSnapshotException so callers deal with
            // one exception type.
            return JSONObject(String(payloadBytes, Charsets.UTF_8))
        } catch (e: JSONException) {
            throw CorruptSnapshotException("payload 不是合法 JSON 对象:${e.message}")
        }
    }

    /**
     * epoch must fit an Int while version may use the full Long range: epoch 1 with version
     * 5000000000 is accepted, epoch 5000000000 gives null.
     */
    private fun meta(root: JSONObject): Meta? {
        val epoch = strictInt(root, "epoch") ?: return null
        val version = strictLong(root, "version") ?: return null
        if (epoch < 1 || version < 1) return null
        return Meta(epoch, version)
    }

    /**
     * @return null = 结构非法(须拒);给出 [routes] 时,route 不被接受的条目
     *   被剔除并经 [onDropped] 通知,不拒包
     */
    private fun parseGrid(
        root: JSONObject,
        routes: RoutePolicy?,
        onDropped: (GridItem) -> Unit = { },
    ): List<GridItem>? {
        // 缺 homeGrid 合法,视为空栅格
        val gridV = root.opt("homeGrid") ?: return emptyList()
        // 存在但不是数组 = 结构非法
        val arr = gridV as? JSONArray ?: return null
        val out = ArrayList<GridItem>(arr.length())
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            // Any entry that is not an object or lacks a string id, title or route makes the whole
            // grid null rather than dropping that entry.
            val o = arr.opt(i) as? JSONObject ?: return null
            val id = o.opt("id") as? String ?: return null
            val title = o.opt("title") as? String ?: return null
            val route = o.opt("route") as? String ?: return null
            if (id.isBlank() || title.isBlank() || route.isBlank()) return null
            // The duplicate check runs on the raw list before route filtering, so two entries with
            // id "home" reject the grid even if one of them would have been filtered out.
            if (!seen.add(id)) return null
            // titleEn 可选;缺失/非字符串/空白一律 null
            val titleEn = (o.opt("titleEn") as? String)?.takeIf { it.isNotBlank() }
            out.add(GridItem(id, title, route, titleEn))
        }
        // 路由过滤在结构校验之后:结构错误整包拒,未知 route 只丢该条
        return if (routes == null) {
            out
        } else {
            // filter keeps the original order and calls onDropped once for each removed entry.
            out.filter { g ->
                val ok = routes.accepts(g.route)
                if (!ok) onDropped(g)
                ok
            }
        }
    }

    /**
     * 顶部 banner 轮播。
     *
     * 与 [parseGrid] 不同,banner 缺失/类型错/单条坏只丢该条(经 [onDropped] 留痕),
     * 从不拒包。缺 `banners` 字段 = 空轮播。条目按 id 去重(首现胜出),
     * route 经 [routes]、imageUrl 经 [images] 过滤。
     */
    internal fun parseBanners(
        root: JSONObject,
        routes: RoutePolicy?,
        images: BannerImagePolicy?,
        onDropped: (String) -> Unit,
    ): List<BannerItem> {
        // A missing key gives an empty list with no drop notice; a non-array value gives one
        // notice and the whole key is ignored.
        val bannersV = root.opt("banners") ?: return emptyList()
        val arr =
            bannersV as? JSONArray ?: run {
                // detail 只带类名,不带值
                onDropped("banners 不是数组(${bannersV::class.java.simpleName}),整键忽略")
                return emptyList()
            }
        val out = ArrayList<BannerItem>(arr.length())
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.opt(i) as? JSONObject
            if (o == null) {
                onDropped("banners[$i] 不是对象")
                continue
            }
            // 三个字段都必填:null 与空白同判坏条
            val id = o.opt("id") as? String
            val imageUrl = o.opt("imageUrl") as? String
            val route = o.opt("route") as? String
            // A JSON null field fails the String cast and is treated like a missing or blank one.
            if (id.isNullOrBlank() || imageUrl.isNullOrBlank() || route.isNullOrBlank()) {
                onDropped("banners[$i] 字段缺失或空白(id=$id)")
                continue
            }
            // The id is claimed before the route and image checks, so for entries [b1 with a
            // refused route, b1 valid] the second is dropped as a duplicate and neither is kept.
            if (!seen.add(id)) {
                onDropped("banners[$i] id 重复(id=$id)")
                continue
            }
            if (routes != null && !routes.accepts(route)) {
                onDropped("banners[$i] route 不在册(id=$id, route=$route)")
                continue
            }
            // images is null on the load path, so stored banners skip this filter as well as the
            // route filter.
            if (images != null && !images.accepts(imageUrl)) {
                onDropped("banners[$i] imageUrl 不过白名单(id=$id, imageUrl=$imageUrl)")
                continue
            }
            out.add(BannerItem(id, imageUrl, route))
        }
        return out
    }

    /**
     * A missing key returns null silently; any invalid field drops the whole section through
     * dropUpgrade, which logs the reason and returns null.
     */
    fun parseUpgrade(root: JSONObject): UpgradeSection? {
        val v = root.opt("upgrade") ?: return null
        if (v !is JSONObject) return dropUpgrade("upgrade 不是对象(${v::class.java.simpleName})")
        // 版本号必须是整数,否则整节丢弃
        val min = v.opt("minVersionCode") as? Int ?: return dropUpgrade("minVersionCode 缺失或不是整数")
        // The Int cast rejects Long and Double values, so a version code above Int range, or
        // written as 5.0, drops the section.
        val latest = v.opt("latestVersionCode") as? Int ?: return dropUpgrade("latestVersionCode 缺失或不是整数")
        if (min < 0 || latest < 0) return dropUpgrade("版本号为负:min=$min latest=$latest")
        val url = v.opt("url") as? String ?: return dropUpgrade("url 缺失或不是字符串")
        if (!url.startsWith("https://")) return dropUpgrade("url 必须是 https:$url")
        // message 可选;类型错或过长整节丢
        val msg =
            when (val mv = v.opt("message")) {
                // An explicit JSON null counts as no message, the same as a missing key.
                null, JSONObject.NULL -> null
                is String -> mv
                else -> return dropUpgrade("message 不是字符串")
            }
        // MESSAGE_MAX is compared with String.length, i.e. UTF-16 code units.
        if (msg != null && msg.length > MESSAGE_MAX) return dropUpgrade("message 超过 200 字符:${msg.length}")
        // apk 可选;存在但非法则整节丢
        val apk =
            when (val av = v.opt("apk")) {
                // parseApk logs its own reason through dropApk first, then the whole upgrade
                // section is dropped, not just the apk part.
                null, JSONObject.NULL -> null
                is JSONObject -> parseApk(av, latest) ?: return dropUpgrade("apk 子节非法(原因见上一条日志)")
                else -> return dropUpgrade("apk 不是对象")
            }
        return UpgradeSection(min, latest, url, msg, apk)
    }

    /** apk 子节:versionCode 必须等于顶层 latestVersionCode。 */
    private fun parseApk(apk: JSONObject, latest: Int): ApkSection? {
        // Any failure here returns null, which makes parseUpgrade drop the whole section.
        val code = apk.opt("versionCode") as? Int ?: return dropApk("versionCode 缺失或不是整数")
        if (code < 1) return dropApk("versionCode < 1:$code")
        // The apk must be the advertised latest build: latestVersionCode 42 with apk versionCode
        // 41 is dropped.
        if (code != latest) return dropApk("versionCode($code) ≠ latestVersionCode($latest)")
        val sha256 = apk.opt("sha256") as? String ?: return dropApk("sha256 缺失或不是字符串")
        // SHA256_HEX accepts lowercase only, so an uppercase hex digest is dropped.
        if (!SHA256_HEX.matches(sha256)) return dropApk("sha256 不是 64 位小写 hex")
        val size: Long =
            when (val sv = apk.opt("sizeBytes")) {
                is Int -> sv.toLong()
                is Long -> sv
                else -> return dropApk("sizeBytes 缺失或不是整数")
            }
        // sizeBytes may arrive as Int or Long, both widened to Long; zero or negative is dropped.
        if (size < 1L) return dropApk("sizeBytes < 1:$size")
        val arr = apk.opt("urls") as? JSONArray ?: return dropApk("urls 缺失或不是数组")
        val n = arr.length()
        // Between 1 and 8 URLs are required; an empty array is dropped like a missing one.
        if (n !in 1..8) return dropApk("urls 条数 ${arr.length()} 不在 1..8")
        val urls =
            (0 until n).map { i ->
                val u = arr.opt(i) as? String ?: return dropApk("urls[$i] 不是字符串")
                // This return sits inside an inline map lambda, so it leaves parseApk at once with
                // null on the first bad URL.
                if (!u.startsWith("https://")) return dropApk("urls[$i] 不是 https:$u")
                u
            }
        return ApkSection(code, sha256, size, urls)
    }

    private fun dropApk(why: String): ApkSection? {
        // Any exception thrown while logging is swallowed, so a dropped section is reported as
        // null and never as an exception.
        runCatching { Log.w(TAG, "upgrade.apk 非法:$why") }
        return null
    }

    private fun dropUpgrade(why: String): UpgradeSection? {
        runCatching { Log.w(TAG, "upgrade 整节丢弃:$why") }
        return null
    }

    /**
     * 顶栏公告。缺 id、或标题中英文都缺时整条为 null;level 未知值退回 info;
     * 解析异常时整条丢弃。
     */
    internal fun parseAnnouncement(root: JSONObject): Announcement? {
        // The catch covers any exception from the steps below, turning it into a null announcement
        // plus one log line.
        try {
            val obj = root.opt("announcement") as? JSONObject ?: return null
            // id 必填,空白视同缺失
            val id = (obj.opt("id") as? String)?.takeIf { it.isNotBlank() } ?: return null
            val titleZh = localized(obj, "title", "zh")
            val titleEn = localized(obj, "title", "en")
            // At least one localized title is required: {"title": {"en": "Hi"}} passes, {"title":
            // {"zh": "  "}} returns null.
            if (titleZh == null && titleEn == null) return null
            // level 只认闭集,未知值退 info
            val level = (obj.opt("level") as? String)?.takeIf { it in ANNOUNCE_LEVELS } ?: "info"
            val bodyZh = localized(obj, "body", "zh")
            val bodyEn = localized(obj, "body", "en")
            val route = (obj.opt("route") as? String)?.takeIf { it.isNotBlank() }
            // start and end fall back to 0 through epochSec, and dismissible defaults to true when
            // missing or not a Boolean.
            return Announcement(id, level, titleZh, titleEn, bodyZh, bodyEn, route, epochSec(obj, "start"), epochSec(obj, "end"), (obj.opt("dismissible") as? Boolean) ?: true)
        } catch (e: Exception) {
            runCatching { Log.w(TAG, "announcement 整条丢弃(解析异常):${e.message}") }
            return null
        }
    }

    internal fun parseLocate(root: JSONObject): LocateTuning? {
        // 任意 Number 取 Long;缺失或非数值为 null
        fun parseLocateNumber(obj: JSONObject, key: String): Long? = (obj.opt(key) as? Number)?.toLong()

        try {
            val v = root.opt("locate") as? JSONObject ?: return null
            // traceEnabled defaults to true; numeric fields accept any Number and toLong
            // truncates, so 12.9 becomes 12.
            return LocateTuning(
                traceEnabled = (v.opt("trace_enabled") as? Boolean) ?: true,
                uploadIntervalS = parseLocateNumber(v, "upload_interval_s"),
                sampleIntervalS = parseLocateNumber(v, "sample_interval_s"),
                segmentMaxPoints = parseLocateNumber(v, "segment_max_points")?.toInt(),
            )
        } catch (e: Exception) {
            runCatching { Log.w(TAG, "locate 整节丢弃(解析异常):${e.message}") }
            return null
        }
    }

    /** nav.eta_kph:必须是 5..60 之间的整数值,否则 null。 */
    internal fun parseNavEtaKph(root: JSONObject): Int? {
        val eta = (root.opt("nav") as? JSONObject)?.opt("eta_kph")
        val d = (eta as? Number)?.toDouble() ?: return null
        // Whole-valued numbers pass, e.g. 30 or 30.0 give 30, while 30.5, 4 or 61 give null.
        if (d != Math.floor(d) || d !in 5.0..60.0) return null
        return d.toInt()
    }

    /** tiles.version:形如 `YYYYMMDD-NNNN`,形态非法为 null。 */
    internal fun parseTilesVersion(root: JSONObject): String? {
        val tiles = root.opt("tiles") as? JSONObject
        val ver = tiles?.opt("version") as? String ?: return null
        // The regex checks shape only, eight digits, a dash and four digits; the digits themselves
        // are not checked.
        return if (TILES_VER.matches(ver)) ver else null
    }

    internal fun parseImTuning(root: JSONObject): ImTuningSection? {
        val v = root.opt("imTuning") ?: return null
        // 非对象 = 整节丢弃
        if (v !is JSONObject) return dropImTuning("imTuning 不是对象(${v::class.java.simpleName})")
        // 缺键取默认;存在但类型错则取哨兵值,下面的越界判定会拒掉
        val scale = if (v.has("reconnectScale")) v.optDouble("reconnectScale", Double.NaN) else 1.0
        val spread = if (v.has("syncSpreadSec")) v.optInt("syncSpreadSec", Int.MIN_VALUE) else 30
        // 任一越界整节丢弃
        if (scale.isNaN() || scale !in 0.5..10.0) return dropImTuning("reconnectScale 越界:$scale")
        // Example: reconnectScale 0.4 or syncSpreadSec 301 drops the whole section, not just the
        // one field.
        if (spread !in 0..300) return dropImTuning("syncSpreadSec 越界:$spread")
        return ImTuningSection(reconnectScale = scale.toFloat(), syncSpreadSec = spread)
    }

    private fun dropImTuning(why: String): ImTuningSection? {
        runCatching { Log.w(TAG, "imTuning 整节丢弃:$why") }
        return null
    }

    /** endpoints 整节:任一字段非法则整节丢弃(返回 null)。 */
    internal fun parseEndpoints(root: JSONObject): EndpointList? {
        // A missing key returns null silently; every check after this drops the whole endpoints
        // section through dropEndpoints.
        val ep = root.opt("endpoints") ?: return null
        if (ep !is JSONObject) {
            return dropEndpoints("endpoints 不是对象(${ep::class.java.simpleName})")
        }

        val apexes = ArrayList<String>()
        val apV = ep.opt("apexes") as? JSONArray ?: return dropEndpoints("apexes 缺失或不是数组")
        for (i in 0 until apV.length()) {
            val h = apV.opt(i) as? String ?: return dropEndpoints("apexes[$i] 不是字符串")
            if (!HOSTNAME.matches(h)) return dropEndpoints("apexes[$i] 不是合法主域名(小写、无 scheme/端口):$h")
            apexes.add(h)
        }
        if (apexes.isEmpty()) return dropEndpoints("apexes 为空表")

        val im = ArrayList<ImHost>()
        val imV = ep.opt("im") as? JSONArray ?: return dropEndpoints("im 缺失或不是数组")
        for (i in 0 until imV.length()) {
            val entry = imV.opt(i) as? JSONObject ?: return dropEndpoints("im[$i] 不是对象")
            val host = entry.opt("host") as? String ?: return dropEndpoints("im[$i].host 缺失或不是字符串")
            // The port must arrive as Int; a string "443" or 443.0 drops the section.
            val port = entry.opt("port") as? Int ?: return dropEndpoints("im[$i].port 缺失或不是整数")
            if (!HOSTNAME.matches(host)) return dropEndpoints("im[$i].host 非法:$host")
            if (port !in 1..65535) return dropEndpoints("im[$i].port 越界:$port")
            // scheme/ip 可选:缺省或显式 null 时 scheme 取 tcp、ip 取 null;有值但类型错整节丢
            val scheme =
                when (val s = entry.opt("scheme")) {
                    null, JSONObject.NULL -> "tcp"
                    is String -> s
                    else -> return dropEndpoints("im[$i].scheme 不是字符串")
                }
            // An explicit scheme must be tcp, tls or wss; a missing or null scheme becomes tcp.
            if (scheme !in IM_SCHEMES) return dropEndpoints("im[$i].scheme 非法:$scheme")
            val ip =
                when (val s = entry.opt("ip")) {
                    null, JSONObject.NULL -> null
                    is String -> s
                    else -> return dropEndpoints("im[$i].ip 不是字符串")
                }
            // IP_LITERAL checks shape only, e.g. it accepts any 1–3 digit groups in the dotted
            // form.
            if (ip != null && !IP_LITERAL.matches(ip)) return dropEndpoints("im[$i].ip 不是 IP 字面量:$ip")
            // wss 不允许指定 ip
            if (scheme == "wss" && ip != null) return dropEndpoints("im[$i] wss 不得带 ip:$ip")
            // The wss rule above runs after scheme and ip are resolved, so a wss entry with a null
            // ip still passes.
            im.add(ImHost(host, port, scheme, ip))
        }
        // The lists cannot be empty after their loops: "im": [] drops the section just like
        // "apexes": [].
        if (im.isEmpty()) return dropEndpoints("im 为空表")

        // imPins 可选;在位则每条须是 SPKI SHA-256 的 base64 形态
        val pins =
            when (val pv = ep.opt("imPins")) {
                // A missing or null imPins yields null, while "imPins": [] yields an empty list,
                // so callers see two distinct cases.
                null, JSONObject.NULL -> null
                is JSONArray -> {
                    val out = ArrayList<String>(pv.length())
                    for (i in 0 until pv.length()) {
                        val p = pv.opt(i) as? String ?: return dropEndpoints("imPins[$i] 不是字符串")
                        if (!SPKI_PIN.matches(p)) return dropEndpoints("imPins[$i] 不是 44 字符 base64 SHA-256:$p")
                        out.add(p)
                    }
                    out
                }
                else -> return dropEndpoints("imPins 不是数组(${pv::class.java.simpleName})")
            }

        // labels 可选:键与值都须是单段小写标签,不得改写 cfg,值不得重复
        val labels = ep.opt("labels")
        val labelMap: Map<String, String> =
            when (labels) {
                null, JSONObject.NULL -> {
                    emptyMap()
                }

                is JSONObject -> {
                    val out = HashMap<String, String>()
                    // The return inside this inline forEach leaves parseEndpoints itself, dropping
                    // the whole section on the first bad label.
                    labels.keys().forEach { k ->
                        val v = labels.opt(k) as? String
                            ?: return dropEndpoints("labels.$k 不是字符串")
                        if (k == "cfg") return dropEndpoints("labels 不得改写 cfg")
                        if (!LABEL.matches(k) || !LABEL.matches(v)) {
                            return dropEndpoints("labels.$k=$v 不是单段小写标签")
                        }
                        out[k] = v
                    }
                    // Values must be distinct: {"a": "x", "b": "x"} drops the section.
                    if (out.values.toSet().size != out.size) return dropEndpoints("labels 两个键映到同一个值:$out")
                    out
                }

                else -> {
                    return dropEndpoints("labels 不是对象(${labels::class.java.simpleName})")
                }
            }

        return EndpointList(apexes, im, pins, labelMap)
    }

    private fun dropEndpoints(why: String): EndpointList? {
        runCatching { Log.w(TAG, "endpoints 整节丢弃:$why") }
        return null
    }

    /**
     * Negative and non-integer values fall back to 0, e.g. -5 or "100" both give 0.
     */
    private fun epochSec(o: JSONObject, key: String): Long = when (val v = o.opt(key)) {
        is Int -> if (v >= 0) v.toLong() else 0L
        is Long -> if (v >= 0) v else 0L
        else -> 0L
    }

    /** 读 `<parent>.<lang>` 字符串;缺失、非字符串或空白为 null。 */
    private fun localized(o: JSONObject, parent: String, lang: String): String? {
        // Used by both announcement titles and bodies and sms region labels; a blank string counts
        // as absent.
        val p = o.opt(parent) as? JSONObject ?: return null
        val s = p.opt(lang) as? String ?: return null
        return s.takeIf { it.isNotBlank() }
    }

    private const val TAG = "SchemaValidator"
    /**
     * Counted in UTF-16 code units, matching the String.length check in parseUpgrade.
     */
    private const val MESSAGE_MAX = 200
    private val ANNOUNCE_LEVELS = setOf("info", "warning", "critical")
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

    /** tiles 版本形态:`YYYYMMDD-NNNN`。 */
    private val TILES_VER = Regex("^\\d{8}-\\d{4}$")

    /** 主域名形态:小写、无 scheme/端口。 */
    private val HOSTNAME = Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+$")

    /** imPins 形态:SHA-256 的 base64 = 44 字符(末尾单 `=`)。 */
    private val SPKI_PIN = Regex("^[A-Za-z0-9+/]{43}=$")

    /** im[].scheme 闭集。 */
    private val IM_SCHEMES = setOf("tcp", "tls", "wss")

    /** im[].ip 形态:IPv4 点分或 IPv6 冒号十六进制。 */
    private val IP_LITERAL =
        Regex("^(\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7})$")

    /** labels 的键与值:小写单段。 */
    private val LABEL = Regex("^[a-z0-9-]+$")

    /** sms 地区 id:小写 slug,1..16 字符。 */
    private val SMS_ID = Regex("^[a-z0-9-]{1,16}$")

    /** zone:1..4 位十进制数字。 */
    private val SMS_ZONE = Regex("^\\d{1,4}$")

    /** carrier:小写 slug,可为空串。 */
    private val SMS_CARRIER = Regex("^[a-z0-9-]{0,32}$")

    /**
     * sms.regions:缺键或整体畸形 = `null`;单条畸形只丢该条;id 重复首现胜;
     * 没有合法条目时也为 `null`。
     */
    internal fun parseSmsRegions(root: JSONObject): List<SmsRegion>? {
        // Unlike endpoints, a bad entry here is skipped with continue instead of dropping the
        // whole list, and nothing is logged.
        val sms = root.opt("sms") as? JSONObject ?: return null
        val arr = sms.opt("regions") as? JSONArray ?: return null
        val seen = HashSet<String>()
        val out = ArrayList<SmsRegion>()
        for (i in 0 until arr.length()) {
            val o = arr.opt(i) as? JSONObject ?: continue
            val id = (o.opt("id") as? String)?.takeIf { SMS_ID.matches(it) } ?: continue
            val zone = (o.opt("zone") as? String)?.takeIf { SMS_ZONE.matches(it) } ?: continue
            // carrier 可选,缺省为空串;非法值丢该条
            val carrier = ((o.opt("carrier") ?: "") as? String)?.takeIf { SMS_CARRIER.matches(it) } ?: continue
            val labelZh = localized(o, "label", "zh")
            val labelEn = localized(o, "label", "en")
            if (labelZh == null && labelEn == null) continue
            val minLen = o.opt("minLen") as? Int ?: continue
            val maxLen = o.opt("maxLen") as? Int ?: continue
            // Example: minLen 11 with maxLen 11 passes; minLen 0, minLen 12 with maxLen 11, or
            // maxLen 16 skips the entry.
            if (minLen < 1 || minLen > maxLen || maxLen > 15) continue
            // Missing flags default to false, but a present non-boolean, including JSON null,
            // skips the entry.
            val stripZero = (o.opt("stripZero") ?: false) as? Boolean ?: continue
            val cnStrict = (o.opt("cnStrict") ?: false) as? Boolean ?: continue
            // The id is claimed only after every other check passes, so for entries [a with a bad
            // zone, a valid] the second is kept.
            if (!seen.add(id)) continue
            out.add(SmsRegion(id, zone, carrier, labelZh, labelEn, minLen, maxLen, stripZero, cnStrict))
        }
        // An empty result becomes null, so "regions": [] or a list of only bad entries looks the
        // same as a missing key.
        return out.ifEmpty { null }
    }

    private fun badMeta(what: String): IngestResult.Reject = IngestResult.Reject(IngestReject.BAD_META, what)

    // 严格整型:只认 Int 与 Int 范围内的 Long,拒 Double/BigInteger 等
    private fun strictInt(o: JSONObject, k: String): Int? {
        // Example: 7 gives 7, a Long 3000000000 gives null for being outside Int range, and 2.0
        // gives null for not being Int or Long.
        val v = o.opt(k)
        return when (v) {
            is Int -> v
            is Long -> if (v in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) v.toInt() else null
            else -> null
        }
    }

    /**
     * Same rule as strictInt without the range limit; used for version.
     */
    private fun strictLong(o: JSONObject, k: String): Long? = when (val v = o.opt(k)) {
        is Int -> v.toLong()
        is Long -> v
        else -> null
    }
}
