/*
 * Runs the in-app upgrade as one process-wide state machine. start opens the distribution page,
 * sends the user to the install-unknown-apps setting, or calls begin. begin downloads on a worker
 * thread, verify checks the file on another thread, and launchInstaller hands the file to the
 * system installer. Every transition goes through set, so listeners see each state on the main
 * thread. Lifecycle callbacks track the resumed Activity weakly so that permission returns and
 * deferred installs can continue later.
 */
package org.torsatra.xiangupdate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.torsatra.contract.ApkSection
import org.torsatra.contract.UpgradeSection

/**
 * 升级引擎 -- 单例 object,状态活在进程级(不是某个 Activity 的内部),再次打开弹窗
 * 照样接得着下到一半的进度。
 */
internal object AppUpdater : Application.ActivityLifecycleCallbacks {

    sealed class State {
        object Idle : State()
        object Probing : State()

        /** 下载进度。 */
        data class Downloading(
            val done: Long,
            val total: Long,
            /** 当前下载源的下标。 */
            val source: Int,
            /** 候选源总数。 */
            val sources: Int,
        ) : State()

        object Verifying : State()

        /** 验包通过,等待安装。 */
        data class Ready(val file: File, val versionCode: Int) : State()

        /** @param network 是否属于网络原因的失败。 */
        data class Failed(val reason: String, val network: Boolean = false) : State()
    }

    /** 当前状态。@Volatile:下载/验包线程写,其他线程读。 */
    @Volatile
    var state: State = State.Idle
        private set

    /**
     * 状态订阅,回调在主线程执行。
     */
    val listeners = CopyOnWriteArraySet<(State) -> Unit>()

    private val main = Handler(Looper.getMainLooper())

    /**
     * Each post captures its own s, so listeners get every state in posting order. A direct read
     * of state may already show a newer value.
     */
    private fun set(s: State) {
        state = s
        main.post { listeners.forEach { it(s) } }
    }

    private lateinit var updateDir: File

    /** 最近 resume 的 Activity,用来**拉起安装器**。 */
    private var resumed: WeakReference<Activity>? = null

    /** 验包过了但没拿到 Activity:等下一次 onResume 交给安装器。 */
    private var readyPending = false

    /**
     * 跳去「允许安装应用」设置前记下的升级载荷,授权回来后用它重新走 start。
     */
    private var afterPermission: UpgradeSection? = null

    @Volatile
    private var cancelRequested = false

    /**
     * 本会话失败过的下载源下标,下次下载时交给下载器。只在内存里,进程死即清。
     */
    private val badSources = HashSet<Int>()

    /**
     * 装一次:绑定目录、注册生命周期回调,并清掉目录里凡 ≤ 当前版本的残包。
     */
    fun install(app: Application) {
        // Repeat calls do nothing, so the lifecycle callbacks are never registered twice.
        if (::updateDir.isInitialized) return

        val dir = File(app.filesDir, "update").also { updateDir = it }
        app.registerActivityLifecycleCallbacks(this)

        // 取不到当前版本时按 -1 算,什么都不删
        val current = runCatching { ownVersionCode(app) }.getOrDefault(-1)
        dir.listFiles()?.forEach { f ->
            // 文件名首段是数字版本号;不是数字的文件不动
            val version = f.name.substringBefore('.').toIntOrNull() ?: return@forEach
            if (version <= current) f.delete()
        }
    }

    /**
     * 开始升级流程(幂等 -- 已在做的事,重复调用只把当前进度再发一次)。
     *
     * 载荷没有 apk 时改为打开分发页。
     */
    fun start(activity: Activity, upgrade: UpgradeSection) {
        // This only fills the slot when nothing is tracked, because onActivityResumed keeps it
        // current.
        if (resumed?.get() == null) resumed = WeakReference(activity)

        // Without an apk section the state is left untouched and only the page is opened.
        val apk = upgrade.apk ?: return openUrl(activity, upgrade.url)

        // This returns before touching state. onActivityResumed re-runs start once permission is
        // granted.
        if (!canInstall(activity)) return askInstallPermission(activity, upgrade)

        // A Ready file is reused only if its version matches the payload. Any other version starts
        // over through begin.
        when (val s = state) {
            is State.Ready ->
                if (s.versionCode == apk.versionCode) launchInstaller(activity, s.file)
                else begin(activity, apk)
            // 进行中:只补发当前状态
            is State.Probing, is State.Downloading, is State.Verifying -> set(s)
            is State.Idle, is State.Failed -> begin(activity, apk)
        }
    }

    /** 请求取消正在进行的下载。 */
    fun cancel() {
        cancelRequested = true
    }

    private fun begin(activity: Activity, apk: ApkSection) {
        // begin may run before install, so it derives updateDir the same way.
        val dir = if (::updateDir.isInitialized) updateDir else File(activity.filesDir, "update").also { updateDir = it }

        // 成品已在盘上就跳过下载,直接验包
        val target = ApkDownloader.apkFile(dir, apk.versionCode)
        // An existing file skips Probing and the download. If verification fails, the file is
        // deleted, so the next attempt downloads again.
        if (target.exists()) return verify(activity, target, apk)

        // This is reset first so that an earlier cancel does not abort the new download.
        cancelRequested = false
        set(State.Probing)

        val client = OkHttpClientProvider.createClientBuilder(activity.applicationContext)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val downloader = ApkDownloader(client, dir)

        // 本会话失败过的源交给下载器;这一轮失败的源再记回去
        thread(name = "xiang-update") {
            // The set is copied under the lock because the main thread adds to it when a download
            // fails.
            val tried = synchronized(badSources) { badSources.toSet() }

            val r = downloader.download(apk, tried,
                shouldCancel = { cancelRequested },
            ) { done, total, source ->
                set(State.Downloading(done, total, source, apk.urls.size))
            }

            // The result is handled on the main thread. The latest resumed Activity is preferred
            // because the original may be gone.
            main.post {
                when (r) {
                    is ApkDownloader.Result.Ok -> verify(resumed?.get() ?: activity, r.file, apk)
                    is ApkDownloader.Result.Cancelled -> set(State.Idle)
                    is ApkDownloader.Result.Failed -> {
                        synchronized(badSources) { badSources.addAll(r.badSources) }
                        set(State.Failed(r.reason, network = r.reason !in NON_NETWORK))
                    }
                }
            }
        }
    }

    private fun verify(activity: Activity, file: File, apk: ApkSection) {
        set(State.Verifying)
        // The worker thread gets only the application context, not the Activity.
        val ctx = activity.applicationContext
        thread(name = "xiang-update-verify") {
            val why = ApkVerifier.verify(ctx, file, apk.versionCode)
            main.post {
                when {
                    // 验包不过:删掉残包并报失败
                    why != null -> {
                        // Deleting the rejected file forces a fresh download instead of
                        // re-verifying the same bytes.
                        file.delete()
                        Log.w(TAG, "验包失败:$why")
                        fail(why)
                    }
                    else -> {
                        set(State.Ready(file, apk.versionCode))
                        val act = resumed?.get()
                        // If no Activity is available or it is finishing, readyPending defers the
                        // install to the next onActivityResumed.
                        if (act != null && !act.isFinishing) launchInstaller(act, file)
                        else readyPending = true
                    }
                }
            }
        }
    }

    private fun fail(reason: String) {
        set(State.Failed(reason))
    }

    /**
     * Below Android O there is no per-app install permission, so this always returns true there.
     */
    private fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    private fun askInstallPermission(activity: Activity, upgrade: UpgradeSection) {
        // The payload is stored before leaving the app and cleared if the settings screen cannot
        // open, so a later resume does not restart the flow.
        afterPermission = upgrade
        runCatching {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
        }.onFailure {
            afterPermission = null
            fail("无法打开「允许安装应用」设置")
        }
    }

    private fun launchInstaller(activity: Activity, file: File) {
        // The flag is cleared first, so later resumes do not relaunch the installer, even if
        // starting it fails.
        readyPending = false
        // The content URI plus the read grant let the installer read a file in private storage.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.xiangupdate", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { activity.startActivity(intent) }.onFailure {
            Log.w(TAG, "拉起安装器失败", it)
            fail(it.message ?: "无法拉起安装器")
        }
    }

    private fun openUrl(activity: Activity, url: String) {
        // A failure here is only logged, and the upgrade state stays as it was.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Log.w(TAG, "打开分发页失败", it) }
    }

    // ---- ActivityLifecycleCallbacks:跟踪前台 Activity,做延迟安装 -------------------

    override fun onActivityResumed(activity: Activity) {
        // The most recently resumed Activity always replaces the previous one.
        resumed = WeakReference(activity)
        // 从授权设置回来:权限到手就重新走 start
        afterPermission?.let { up -> if (canInstall(activity)) { afterPermission = null; start(activity, up) } }
        // 后台验包完成但当时没人前台:回来补一刀
        val s = state
        // Requiring readyPending keeps a Ready state from reopening the installer on every resume.
        if (s is State.Ready && readyPending) launchInstaller(activity, s.file)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Destroying some other Activity leaves the tracked reference alone.
        if (resumed?.get() == activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

/** 把更新状态映射成字典:state 名、下载百分比、失败理由、是否网络类失败。 */
internal fun describe(s: AppUpdater.State): Map<String, Any?> {
    val state = when (s) {
        is AppUpdater.State.Idle -> "IDLE"
        is AppUpdater.State.Probing -> "PROBING"
        is AppUpdater.State.Downloading -> "DOWNLOADING"
        is AppUpdater.State.Verifying -> "VERIFYING"
        is AppUpdater.State.Ready -> "READY"
        is AppUpdater.State.Failed -> "FAILED"
    }
    // Total is raised to at least 1, so an unknown or zero total gives 0% rather than dividing by
    // zero. For example, 512 of 2048 gives 25.
    return mapOf(
        "state" to state,
        "pct" to ((s as? AppUpdater.State.Downloading)?.let {
            (it.done * 100 / it.total.coerceAtLeast(1L)).toInt()
        } ?: 0),
        "reason" to (s as? AppUpdater.State.Failed)?.reason,
        "network" to ((s as? AppUpdater.State.Failed)?.network ?: false),
    )
}

// 非网络类的失败理由
internal val NON_NETWORK = setOf("校验失败", "改名失败", "没有可用的下载源")

private const val TAG = "AppUpdater"
