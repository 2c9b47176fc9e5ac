package org.torsatra.config

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlinx.coroutines.runBlocking
import org.torsatra.contract.ConfigSink
import org.torsatra.contract.RemoteState

/**
 * 总装线 —— 把各环节按顺序串起来。**无新密码学逻辑**，只做接线：
 * onFetchCompleted → 单写者提交 → 验签 → 验后 schema → 验后仲裁(版本+字节相等) → 持久化 → 提交。
 *
 * 关键不变量：
 *  - 失败非破坏：任一 Reject 都不 [CacheStore.replace]、不推进 [KeyGenStore.raise]、不提交，缓存与现配置原样保留。
 *  - 持久写成功后内存提交若抛，先用磁盘缓存恢复提交（[PipelineOutcome.SUBMIT_RECOVERED]）；恢复也失败则清 ETag
 *    （[PipelineOutcome.SUBMIT_FAILED]）。
 *  - [currentEtag] 只在持久写成功后更新，提交彻底失败时清空。
 *  - 启动门禁不在 Pipeline；本类只负责单轮验后投递。
 */
class Pipeline(
    // 单线程 executor：验后投递串行。
    private val singleWriter: ExecutorService,
    private val sink: ConfigSink,
    private val cache: CacheStore,
    private val keyring: Keyring,
    private val keyGenStore: KeyGenStore,
    private val knownModules: Set<String>,
    private val routes: RoutePolicy,
    private val bannerImages: BannerImagePolicy = BannerImagePolicy { false }
) {
    // Volatile：调用方线程与单写者线程都读/写，跨线程可见性。本实例自维护的旧 etag。
    @Volatile var currentEtag: String? = null
        private set

    /** 把启动时从缓存取到的 etag 记成旧 etag。 */
    fun primeEtag(etag: String?) { currentEtag = etag }

    /**
     * 一轮抓取收尾入口：把本轮拿到的 raw body 与服务器回的 ETag 交给 Pipeline，返回处理结局。
     * 在单写者线程 [singleWriter] 上串行执行整条线；返回 [Future]，不阻塞调用方。
     */
    fun onFetchCompleted(body: ByteArray, etag: String?): Future<PipelineOutcome> =
        singleWriter.submit<PipelineOutcome> { process(body, etag) }

    // Runs only on singleWriter, so the cache read below and the writes after it never interleave
    // with another round.
    private fun process(body: ByteArray, etag: String?): PipelineOutcome {
        // === 入口门：Envelope.parse → Verifier 验签(minKeyGen) ===
        val env = Envelope.parse(body.toString(Charsets.UTF_8)) ?: return PipelineOutcome.BAD_ENVELOPE
        // minKeyGen is read each round, so a raise persisted by an earlier round already applies
        // here.
        val accepted = Verifier(keyring).verify(env, keyGenStore.minKeyGen()) as? VerifyResult.Accepted
            ?: return PipelineOutcome.VERIFY_REJECTED
        // === 验后 schema；此处仍完全没触缓存与内存 ===
        val ingest = SchemaValidator.ingest(accepted, knownModules, routes, bannerImages = bannerImages)
        val newPayload = (ingest as? IngestResult.Ok)?.payload ?: return PipelineOutcome.INGEST_REJECTED

        // === 单写者内读当前有效缓存，按 payload 字节摘要判相等 ===
        val currentValid = cache.current(keyring, keyGenStore)
        // With no valid cache the left side is null; the digest covers the verified payload bytes,
        // not the raw envelope body.
        val byteEqual = currentValid?.digest == payloadDigest(accepted.payloadBytes)
        val decision = Arbiter.judge(incoming = newPayload.meta, current = currentValid?.meta, sameContent = byteEqual)
        if (!decision.accepted) return PipelineOutcome.STALE  // 旧版本/重复不覆盖

        // === 持久化：先抬 keyGen 再替换缓存。失败不提交 ===
        try {
            keyGenStore.raise(newPayload.keyGen)
            cache.replace(body, newPayload.meta, etag)
        } catch (e: IOException) {
            return PipelineOutcome.IO_ERROR
        }
        // Set only after both persistent writes succeed; every earlier return leaves the previous
        // ETag in place.
        currentEtag = etag
        // === 持久写已成功：内存提交，失败由 submit 兜底 ===
        return submit(RemoteState.Valid(newPayload.snapshot))
    }

    /**
     * 把 sink.submitRemote 当**可能抛**处：
     * - submitRemote 抛 → 用磁盘缓存重载(loadAtStartup) → installStartupRemote；
     * - 两者都抛 → 清内存与磁盘 ETag，返回 SUBMIT_FAILED。
     */
    private fun submit(state: RemoteState): PipelineOutcome {
        return try {
            // runBlocking holds the single writer thread until submitRemote returns, so no next
            // round starts mid-submit.
            runBlocking { sink.submitRemote(state) }
            PipelineOutcome.ACCEPTED
        } catch (e: Exception) {
            try {
                // Reloads from the disk cache replaced above and installs it as the startup remote
                // state.
                sink.installStartupRemote(cache.loadAtStartup(keyring, keyGenStore).toRemoteState())
                PipelineOutcome.SUBMIT_RECOVERED
            } catch (e2: Exception) {
                // 清 ETag，使下一轮不走 304；清理自身的 IO 异常忽略。
                currentEtag = null
                // Only IOException is swallowed; any other exception from clearEtag escapes
                // through the returned Future.
                try { cache.clearEtag() } catch (e3: IOException) {}
                PipelineOutcome.SUBMIT_FAILED
            }
        }
    }
}
