/*
 * Decides whether the installed build must or may upgrade by comparing its versionCode with an
 * UpgradeSection, and enforces the hard case for the rest of the process. apply builds the verdict
 * from the app's own version code and the stored dismissed soft version. On BLOCK it keeps the
 * section in blocking, registers itself once for lifecycle callbacks and starts the block page in
 * a cleared new task. From then on, each resumed activity other than the block page relaunches it,
 * and awaitNew polls a reader until it returns a new instance.
 */
package org.torsatra.xiangupdate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import org.torsatra.contract.UpgradeSection

/**
 * 升级合同判决 + 强制档全局拦截。
 *
 * 判决用 versionCode 整数比较;硬档一旦生效,本进程内每个回到前台的页面都会被拦截页顶掉。
 */
object UpgradeGate : Application.ActivityLifecycleCallbacks {

    enum class Verdict { NONE, SOFT, BLOCK }

    // dismissed 为用户关掉过的软档版本号,-1 表示没关过。
    fun verdict(
        code: Int,
        u: UpgradeSection?,
        dismissed: Int,
    ): Verdict {
        u ?: return Verdict.NONE
        // The hard limit is checked first. With min=6 and latest=9, code 5 gives BLOCK and code 7
        // gives SOFT, unless 9 was dismissed, which gives NONE; code 9 or higher gives NONE.
        return when {
            code < u.minVersionCode -> Verdict.BLOCK
            code < u.latestVersionCode && dismissed != u.latestVersionCode -> Verdict.SOFT
            else -> Verdict.NONE
        }
    }

    @Volatile internal var blocking: UpgradeSection? = null
        private set

    @Synchronized fun apply(app: Application, u: UpgradeSection?): Verdict {
        // Nothing in this object ever resets blocking to null, so every later call returns BLOCK
        // without reading the version or the section.
        if (blocking != null) return Verdict.BLOCK
        val code = ownVersionCode(app)
        val v = verdict(code, u, dismissedVersion(app))
        if (v == Verdict.BLOCK) {
            // u is non-null here because verdict returns NONE for a null section.
            Log.w(TAG, "强制升级:versionCode=$code < min=${u!!.minVersionCode}")
            blocking = u
            // The flag keeps the callbacks from being registered twice, and @Synchronized on apply
            // makes the check and the set one step.
            if (!installed) {
                installed = true
                app.registerActivityLifecycleCallbacks(this)
            }
            launchBlock(app)
        }
        return v
    }

    private fun launchBlock(ctx: Context) {
        // 在新任务中拉起拦截页并清空该任务栈
        runCatching {
            ctx.startActivity(Intent(ctx, UpgradeBlockActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }.onFailure { Log.w(TAG, "拉起升级拦截页失败", it) }
    }

    override fun onActivityResumed(activity: Activity) {
        if (blocking != null && activity !is UpgradeBlockActivity) launchBlock(activity)
    }

    private var installed = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dismissedVersion(ctx: Context): Int =
        prefs(ctx).getInt(KEY_SOFT_DISMISSED, -1)

    /**
     * The soft prompt stays NONE only for that exact latest value; a contract naming a higher
     * latest prompts again.
     */
    fun rememberDismissed(ctx: Context, latest: Int) =
        prefs(ctx).edit().putInt(KEY_SOFT_DISMISSED, latest).apply()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

fun ownVersionCode(ctx: Context): Int =
    PackageInfoCompat.getLongVersionCode(
        ctx.packageManager.getPackageInfo(ctx.packageName, 0),
    ).toInt()

/** 轮询 read,直到拿到与 before 不同的实例(按引用比较);超时后再读一次返回。
 *  read/sleep 可注入。 */
fun <T> awaitNew(
    before: T,
    read: () -> T,
    timeoutMs: Long = 10_000,
    stepMs: Long = 500,
    sleep: (Long) -> Unit = Thread::sleep,
): T {
    var waited = 0L
    // With the defaults this makes up to 20 reads 500 ms apart, then one final read. Because !==
    // compares references, a newly created but equal instance counts as new.
    while (waited < timeoutMs) {
        val latest = read()
        if (latest !== before) return latest
        sleep(stepMs)
        waited += stepMs
    }
    return read()
}

private const val PREFS = "xiang_upgrade"
private const val KEY_SOFT_DISMISSED = "soft_dismissed_version_code"
private const val TAG = "UpgradeGate"
