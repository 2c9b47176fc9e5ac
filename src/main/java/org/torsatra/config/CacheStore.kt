package org.torsatra.config

import org.torsatra.contract.FullSnapshot
import org.torsatra.contract.RemoteState
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * 原子 JSON 记录缓存。唯一真相源是 `config_record.json` 这条完整记录,
 * 通过 [AtomicFile] 以 tmp+rename 原子写入。
 *
 * 构造时注入已知模块名 [knownModules],供 [SchemaValidator.load] 校验快照。
 *
 * ### 本地落盘也验签
 *
 * 加载时先做 [Verifier.verify] 再 [SchemaValidator.load],最后校验 meta 副本与
 * 已验签 payload 派生值一致。任一步失败 → invalidate,返回 [LoadResult.Invalidated]。
 *
 * ### 记录字段
 *
 *  - **`state`** —— VALID / INVALIDATED 二态。
 *  - **`envelope`** —— 完整原信封。
 *  - **`etag`** —— 可选,原样保存的 ETag 字符串。
 *  - **`meta`** —— [Meta] 的 epoch/version 副本,读入时与已验签 payload 交叉校验。
 */
class CacheStore internal constructor(
    dir: File,
    private val knownModules: Set<String>,
    /** 文件系统原语;两参构造器使用 [RealAtomicFileOps]。 */
    private val ops: AtomicFileOps,
) {
    constructor(dir: File, knownModules: Set<String>) : this(dir, knownModules, RealAtomicFileOps)

    private companion object {
        const val RECORD_NAME = "config_record.json"
        const val KEY_STATE = "state"
        const val KEY_ENVELOPE = "envelope"
        const val KEY_META = "meta"
        const val KEY_ETAG = "etag"
        const val KEY_EPOCH = "epoch"
        const val KEY_VERSION = "version"
        const val STATE_VALID = "VALID"
        const val STATE_INVALIDATED = "INVALIDATED"
    }

    private val record = File(dir, RECORD_NAME)

    /**
     * 启动加载:
     * - 无记录 → [LoadResult.NeverFetched]
     * - 显式 INVALIDATED → [LoadResult.Invalidated]
     * - 读取失败 / 非法 JSON / 字段缺失 / 验签或校验不通过 → 落 INVALIDATED,返回 [LoadResult.Invalidated]
     * - 通过 → [LoadResult.Valid]
     */
    fun loadAtStartup(
        keyring: Keyring,
        keyGenStore: KeyGenStore,
    ): LoadResult =
        if (!record.exists()) LoadResult.NeverFetched
        else try {
            // read catches only JSONException itself; an IOException from reading the file is
            // turned into INVALIDATED here.
            read(keyring, keyGenStore)
        } catch (e: IOException) {
            invalidateQuietly("记录读取失败:${e.message}")
        }

    /** 读入并验签;有效时返回 [LoadResult.Valid],否则 null。 */
    fun current(
        keyring: Keyring,
        keyGenStore: KeyGenStore,
    ): LoadResult.Valid? = loadAtStartup(keyring, keyGenStore) as? LoadResult.Valid

    /** 只求当前有效记录的 meta。 */
    fun currentMeta(
        keyring: Keyring,
        keyGenStore: KeyGenStore,
    ): Meta? = current(keyring, keyGenStore)?.meta

    /**
     * 用 [envelopeBytes] 原信封与 [meta] 覆写记录,`state` 置 VALID;[etag] 非空时一并写入。
     */
    fun replace(envelopeBytes: ByteArray, meta: Meta, etag: String?) {
        // Malformed UTF-8 is replaced while decoding, so an envelope that is not valid UTF-8 will
        // not round-trip and fails re-verification on the next load.
        val obj = JSONObject()
            .put(KEY_STATE, STATE_VALID)
            .put(KEY_ENVELOPE, String(envelopeBytes, Charsets.UTF_8))
            .put(KEY_META, JSONObject().put(KEY_EPOCH, meta.epoch).put(KEY_VERSION, meta.version))
        // With a null etag the key is left out, and a later load reports its etag as null.
        if (etag != null) obj.put(KEY_ETAG, etag)
        write(obj)
    }

    /** 失效记录 —— 落 INVALIDATED(只保留 state 字段)。 */
    fun invalidate() {
        // The envelope, meta and etag are dropped, so an invalidated record cannot become VALID
        // again until replace is called.
        write(JSONObject().put(KEY_STATE, STATE_INVALIDATED))
    }

    /**
     * 去掉记录里的 etag 后原子重写,其它字段不变。
     * 无记录、读取或解析失败、当前无 etag 时静默跳过。
     */
    fun clearEtag() {
        if (!record.exists()) return
        // The record is neither verified nor checked for state here; an INVALIDATED record that
        // has an etag is rewritten too.
        val obj = try { JSONObject(record.readText()) } catch (_: IOException) { return } catch (_: JSONException) { return }
        if (!obj.has(KEY_ETAG)) return
        obj.remove(KEY_ETAG)
        write(obj)
    }

    /**
     * Set only by invalidateQuietly and never cleared by a later valid load. An explicit
     * INVALIDATED record found at load leaves it unchanged.
     */
    @Volatile var lastInvalidateReason: String? = null
        private set

    private fun write(root: JSONObject) {
        AtomicFile.write(record, root.toString().toByteArray(Charsets.UTF_8), ops)
    }

    /**
     * 读记录并校验:JSON → state → 信封验签 → schema → meta 副本一致。
     * 任一失败都 invalidate 并返回 Invalidated。
     */
    private fun read(
        keyring: Keyring,
        keyGenStore: KeyGenStore,
    ): LoadResult {
        val o = try {
            JSONObject(record.readText())
        } catch (_: JSONException) {
            return invalidateQuietly("记录不是合法 JSON")
        }
        // Already invalidated: return without rewriting the file.
        if (o.opt(KEY_STATE) == STATE_INVALIDATED) return LoadResult.Invalidated
        if (o.opt(KEY_STATE) != STATE_VALID) {
            return invalidateQuietly("未知 state:${o.opt(KEY_STATE)}")
        }
        val envStr = o.opt(KEY_ENVELOPE) as? String
            ?: return invalidateQuietly("VALID 记录里没有信封")
        val env = Envelope.parse(envStr)
            ?: return invalidateQuietly("落盘信封畸形")
        // —— 落盘信封重新验签 ——
        val verdict = Verifier(keyring).verify(env, keyGenStore.minKeyGen())
        if (verdict !is VerifyResult.Accepted) {
            return invalidateQuietly("落盘信封重验失败:$verdict")
        }
        // —— 已验签 payload 做 schema 校验 ——
        val snap: FullSnapshot = try {
            SchemaValidator.load(verdict.payloadBytes, knownModules)
        } catch (e: CorruptSnapshotException) {
            return invalidateQuietly("落盘快照不可用:${e.message}")
        }
        // Meta comes from the verified payload; the stored copy serves only as a cross-check
        // below.
        val meta = SchemaValidator.readMeta(verdict.payloadBytes)
            ?: return invalidateQuietly("已验签 payload 的版本坐标非法")
        // —— meta 副本与 payload 派生值交叉校验 ——
        if (metaCopy(o) != meta) {
            return invalidateQuietly("meta 副本与派生值不一致(副本=${metaCopy(o)},派生=$meta)")
        }
        // 记录通过交叉校验
        val etag = o.opt(KEY_ETAG) as? String
        return LoadResult.Valid(
            snapshot = snap,
            meta = meta,
            etag = etag,
            digest = payloadDigest(verdict.payloadBytes),
        )
    }

    /** 读取记录里的 meta 副本(不校验);字段缺失或类型不符返回 null。 */
    private fun metaCopy(root: JSONObject): Meta? {
        val m: JSONObject = root.opt(KEY_META) as? JSONObject ?: return null
        // org.json reads numbers that fit an Int as Int and larger ones as Long, so version
        // accepts both. An epoch outside Int range gives null and leads to invalidation.
        val epoch = (m.opt(KEY_EPOCH) as? Int) ?: return null
        val version = (m.opt(KEY_VERSION) as? Int)?.toLong() ?: (m.opt(KEY_VERSION) as? Long) ?: return null
        return Meta(epoch, version)
    }

    /** 记下原因并落 INVALIDATED,返回 Invalidated。写入失败也不抛。 */
    private fun invalidateQuietly(why: String): LoadResult {
        lastInvalidateReason = why
        // If the write fails, the file keeps its old contents and the next load checks it again.
        try { invalidate() } catch (_: IOException) {}
        return LoadResult.Invalidated
    }
}

/** [LoadResult] → [RemoteState] 投影。 */
fun LoadResult.toRemoteState(): RemoteState = when (this) {
    is LoadResult.Valid -> RemoteState.Valid(snapshot)
    LoadResult.NeverFetched -> RemoteState.NeverFetched
    LoadResult.Invalidated -> RemoteState.Invalidated
}

/**
 * 已验签信封 payload 的内容标识:SHA-256 摘要的小写十六进制串。
 */
fun payloadDigest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }
