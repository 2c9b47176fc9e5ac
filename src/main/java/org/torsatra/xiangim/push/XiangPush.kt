/*
 * Coordinates vendor push registration and token upload. install picks the vendor once and starts
 * an attempt. Each attempt flushes the uploader, asks VendorServices to register, and schedules a
 * timer retry that backs off by try count; the timer repeats only while the uploader still needs a
 * retry. Vendor callbacks pass tokens through onToken to the uploader. sessionReady gives the
 * uploader an http function carrying the session token, and sessionEnded stops retries. All state
 * except lastErr is changed only inside main-thread posts.
 */
package org.torsatra.xiangim.push

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import com.facebook.react.modules.network.OkHttpClientProvider

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

private const val TAG = "xiang_push"

/** JS 门面。vendor 在 install 时探测确定;installed/vendor/tries 的读写都经主线程 handler 串行。 */
object XiangPush {
    const val BUNDLE_ID = "org.obvavo.xiang.store"
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    private var installed = false
    private var vendor = ""
    private var tries = 0
    /**
     * Set in install; attempt and the uploader's ID lambda read it, so they must not run before
     * install.
     */
    private lateinit var app: Context

    // fail() 可能在厂商 SDK 线程上写入
    @Volatile private var lastErr: String? = null
    /**
     * Elapsed-realtime time of the last attempt; retryNow uses it to throttle manual retries.
     */
    private var lastTry = 0L

    /**
     * Lazy, so it is built on first use; the ID lambda runs only when called and maps a null
     * ANDROID_ID to an empty string.
     */
    private val uploader: PushTokenUploader by lazy {
        PushTokenUploader(
            { Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "" },
            BUNDLE_ID,
        )
    }

    private fun attempt(why: String) {
        main.removeCallbacks(retry)   // 手动重试与定时重试不叠出两条链
        lastTry = SystemClock.elapsedRealtime()
        // The delay comes from the count before the increment, so the first attempt waits
        // retryDelayMs(0) before its timer fires.
        val delay = PushTokenUploader.retryDelayMs(tries)
        Log.i(TAG, "register vendor=$vendor try=${++tries} why=$why last=$lastErr next=${delay / 1000}s")
        uploader.flush()
        VendorServices.register(app, vendor)
        main.postDelayed(retry, delay)
    }

    // 定时重试:仍需上报时再注册一次
    private val retry = Runnable { if (uploader.needsRetry()) attempt("timer") }

    /** 距上次尝试不足首档退避时长则忽略。 */
    fun retryNow(why: String) = main.post {
        // Needs install, a pending upload, and at least the first backoff step since lastTry; if
        // that step were 30000 ms, a call 10 s after an attempt would do nothing.
        if (installed && uploader.needsRetry() &&
            SystemClock.elapsedRealtime() - lastTry >= PushTokenUploader.retryDelayMs(0)) attempt(why)
    }

    fun fail(msg: String) { lastErr = msg; Log.w(TAG, msg) }   // 可在非主线程调用,直接写不 post

    fun onToken(vendor: String, token: String) = main.post {
        // A fresh token clears the stored failure, so later attempt logs do not show a stale
        // error.
        lastErr = null
        Log.i(TAG, "token vendor=$vendor head=${token.take(8)}")
        uploader.setToken(vendor, token)
    }

    fun onArrived() {
        Log.i(TAG, "arrived")
    }

    /** 登录后调用:给 uploader 挂上带会话 token 的 http;已 install 且尚未尝试过则发起注册。 */
    fun sessionReady(sessionToken: String) = main.post {
        uploader.sessionReady { method, path, body, done -> http(sessionToken, method, path, body, done) }
        // tries is already 1 after install's attempt, so login starts a chain only after
        // sessionEnded has reset the count.
        if (installed && tries == 0) attempt("login")
    }

    /** 会话结束时调用:停掉重试、清零尝试次数并清本会话状态。 */
    fun sessionEnded() = main.post {
        // Resetting tries lets the next sessionReady start again at the first backoff step.
        main.removeCallbacks(retry); tries = 0
        uploader.sessionEnded()
    }

    private fun http(
        token: String, method: String, path: String, body: Map<String, String>?,
        done: (Boolean) -> Unit,
    ) {
        val media = "application/json; charset=utf-8".toMediaType()
        val b = body?.let { JSONObject(it).toString().toRequestBody(media) }
        // The trailing /v1/ is removed from the base before path is appended, so path must supply
        // its own version segment.
        val req = Request.Builder().url("https://api-test.xiang.example/v1/".removeSuffix("/v1/") + path)
            .header("token", token).method(method, b).build()
        // The query string is dropped only for the log line.
        val rel = path.substringBefore('?')
        // 复用 RN 持有的 OkHttpClient
        OkHttpClientProvider.getOkHttpClient().newCall(req).enqueue(object : Callback {
            override fun onResponse(call: Call, resp: Response) {
                // use closes the response after the status is read; only 200 counts as success.
                val st = resp.use { it.code }
                // Both outcomes post done to the main thread, which keeps the uploader's state on
                // one thread.
                Log.i(TAG, "$method $rel status=$st"); main.post { done(st == 200) }
            }
            override fun onFailure(call: Call, e: IOException) {
                Log.i(TAG, "$method $rel status=-1 err=${e.javaClass.simpleName}")
                main.post { done(false) }
            }
        })
    }

    fun install(ctx: Context) = main.post {
        // Repeat calls return here, so the vendor is picked and the first attempt is made only
        // once.
        if (installed) return@post
        installed = true
        app = ctx.applicationContext
        val (vendor, reason) = VendorServices.pick(app)
        this.vendor = vendor
        Log.i(TAG, "vendor=$vendor reason=$reason")
        attempt("install")
    }
}
