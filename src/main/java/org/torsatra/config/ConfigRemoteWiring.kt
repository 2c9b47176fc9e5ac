/*
 * Builds the remote config layer in two halves. installStartup synchronously loads the cached
 * snapshot, pushes its state to the sink and builds a Pipeline whose disk writes all run on one
 * writer thread. install then adds network fetching: a Scheduler on a "config-fetch" thread,
 * driven by process foreground and background events, calls FetchCycle.runOnce, which feeds bodies
 * into the same Pipeline. The scheduler and the DoH fallback are set only by install with a
 * non-blank source, so refreshNow and onRaceExhausted do nothing, and getFetchAttempts returns 0,
 * until then.
 */
package org.torsatra.config

import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.util.concurrent.Executors
import org.torsatra.contract.ConfigSink

/**
 * 引擎自持的远程层装配入口。启动时同步装载缓存并把状态推给 [ConfigSink],
 * 之后由 [Scheduler] 在后台拉取,拉到的内容经 [Pipeline] 验真后下发。
 * App 的 Application 只调 [install] 一行。
 */
object ConfigRemoteWiring {
    private const val TAG = "ConfigRemote"

    /**
     * Volatile because install writes it while the public methods below may read it from any
     * thread. It stays null when sourceUrl is blank.
     */
    @Volatile
    private var scheduler: Scheduler? = null

    /** 原线域名列表耗尽时触发增强轮次(DoH 兜底)。install 装配。 */
    @Volatile
    private var doh: DohFallback? = null

    /**
     * 安装远程层。[sink] 接收启动状态,[knownModules] 与 [routes] 由业务侧声明,
     * [sourceUrls] 每轮拉取时现取(允许运行期换源)。[sourceUrl] 为空时只做启动装载、不拉取。
     */
    fun install(
        app: Application,
        sink: ConfigSink,
        knownModules: Set<String>,
        routes: RoutePolicy,
        sourceUrl: String = "https://cfg.example/config.json",
        bannerImages: BannerImagePolicy = BannerImagePolicy { false },
        sourceUrls: () -> List<String> = { listOf(sourceUrl) },
    ): ConfigRuntime {
        // Startup loading comes first, so the sink gets a state even when fetching is disabled
        // below.
        val runtime = installStartup(
            app.filesDir,
            sink,
            knownModules,
            routes,
            bannerImages = bannerImages,
        )
        // Only sourceUrl is checked. A caller-supplied sourceUrls is ignored when sourceUrl is
        // blank.
        if (sourceUrl.isBlank()) {
            Log.w(TAG, "未配置配置源,远程层只做启动装载,不拉取")
            return runtime
        }
        val pipeline = runtime.pipeline
        // The cycle shares the runtime's pipeline, so fetched bytes pass the same verification and
        // writer thread as the startup snapshot.
        val cycle = FetchCycle(sourceUrls, pipeline)
        val s = Scheduler(RealTimer(), Executors.newSingleThreadExecutor { r ->
            Thread(r, "config-fetch")
        }, cycle::runOnce)
        // Coming to the foreground calls onForeground and going to the background calls
        // onBackground. The Scheduler decides what each one means for fetching.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) { s.onForeground() }
            override fun onStop(owner: LifecycleOwner) { s.onBackground() }
        })
        // The DoH path below submits envelope bytes with a null ETag and blocks on the pipeline's
        // result via get().
        scheduler = s
        // DoH 兜底:拿到的信封同样只经 Pipeline 验真出口下发。
        doh = DohFallback(
            keyring = runtime.keyring,
            minKeyGen = runtime.keyGenStore::minKeyGen,
            applyEnvelope = { bytes -> pipeline.onFetchCompleted(bytes, null).get() },
        )
        // sourceUrls() is called here only to log the count. Each round calls it again.
        Log.i(TAG, "远程配置已接线:source=$sourceUrl(候选 ${sourceUrls().size} 条)")
        return runtime
    }

    /**
     * 远程层同步装配(不起 Scheduler)。联网接线是 [install] 的另一半。
     */
    fun installStartup(
        filesDir: File,
        sink: ConfigSink,
        knownModules: Set<String>,
        routes: RoutePolicy,
        keyring: Keyring = Keyring.parse(BuildConfig.CONFIG_KEYRING),
        bannerImages: BannerImagePolicy = BannerImagePolicy { false },
    ): ConfigRuntime {
        // Snapshots live under filesDir/config, and the key-generation file is config/keygen
        // inside that directory.
        val cache = CacheStore(File(filesDir, "config"), knownModules)
        // The keyring's maxGeneration is passed in when the store is built.
        val gens = KeyGenStore(File(File(filesDir, "config"), "keygen"), keyring.maxGeneration)

        // The cache is read with the keyring and generation store before any pipeline exists, so
        // this load does not go through the writer thread.
        val startup = cache.loadAtStartup(keyring, gens)
        sink.installStartupRemote(startup.toRemoteState())

        // 单写串行:所有落盘都排程到此单线程。
        val singleWriter = Executors.newSingleThreadExecutor { r -> Thread(r, "config-writer") }
        // The pipeline and cache are meant to share the single writer thread created just above.
        val pipeline = Pipeline(
            singleWriter = singleWriter,
            sink = sink,
            cache = cache,
            keyring = keyring,
            keyGenStore = gens,
            knownModules = knownModules,
            routes = routes,
            bannerImages = bannerImages,
        )
        // 用启动时有效快照的 ETag 预热。
        pipeline.primeEtag((startup as? LoadResult.Valid)?.etag)
        // The runtime keeps the writer executor, which is internal, so only this module can reach
        // it.
        return ConfigRuntime(cache, keyring, gens, pipeline, singleWriter)
    }

    /** 手动触发一次拉取。 */
    fun refreshNow() { scheduler?.trigger() }

    /** 累计拉取轮次。 */
    fun getFetchAttempts(): Int = scheduler?.attempts ?: 0

    /** 原线域名列表耗尽时调用,交给 DoH 兜底。 */
    fun onRaceExhausted() { doh?.onRaceExhausted() }
}
