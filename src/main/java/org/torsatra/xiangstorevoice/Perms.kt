/*
 * Reports three values that bear on keeping the store service alive (battery-optimization
 * exemption, the app-wide notification switch and the duty channel's state) and opens the matching
 * system settings screens. snapshot reads the raw values and folds the channel importance through
 * channelState and dutyChannelState, and snapshotJson turns the result into JSON. Each opener
 * tries its most specific Intent first and falls back step by step to the app details page. It
 * adds FLAG_ACTIVITY_NEW_TASK when the Context is not an Activity, and wraps every start in
 * runCatching, so a missing settings screen never throws to the caller.
 */
package org.torsatra.xiangstorevoice

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import org.json.JSONObject

/** 三项状态:电池优化豁免 / 守护通道 importance / 通知总开关,以及跳转到对应的设置页。 */
object Perms {
    /**
     * Reads live system state on every call, and nothing is cached between calls.
     */
    fun snapshot(ctx: Context): Health {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val enabled = nm.areNotificationsEnabled()
        // Any exception while querying PowerManager yields "unknown" instead of failing the whole
        // snapshot.
        val battery = runCatching {
            if (ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName))
                "whitelisted" else "optimized"
        }.getOrDefault("unknown")
        val notif = if (enabled) "granted" else "denied"
        // Below API 26 there are no channels, so importance is taken as IMPORTANCE_LOW, which
        // becomes "on" when notifications are enabled and "blocked" otherwise. A channel not yet
        // created gives null, which maps to "missing".
        val importance: Int? = if (Build.VERSION.SDK_INT >= 26)
            nm.getNotificationChannel(XiangStoreOnlineService.CHANNEL)?.importance
        else NotificationManager.IMPORTANCE_LOW
        return Health(battery, notif, dutyChannelState(enabled, importance))
    }

    fun snapshotJson(h: Health): JSONObject =
        JSONObject().put("batteryOpt", h.batteryOpt).put("notif", h.notif).put("dutyChannel", h.dutyChannel)

    /** 通道 importance -> 4 态(纯函数,可测)。总开关关 > 通道被关(0) > <HIGH(无横幅) > HIGH。*/
    fun channelState(appOn: Boolean, importance: Int?): String = when {
        // This check runs first, so a missing channel reports "missing" even when the app-wide
        // switch is off. Example: appOn=false with null gives "missing", and appOn=false with 2
        // gives "blocked".
        importance == null -> "missing"
        !appOn || importance == NotificationManager.IMPORTANCE_NONE -> "blocked"
        // Example: appOn=true with IMPORTANCE_DEFAULT (3) falls through to "low", while
        // IMPORTANCE_HIGH (4) or above gives "high".
        importance >= NotificationManager.IMPORTANCE_HIGH -> "high"
        else -> "low"  // 能弹但无 banner
    }

    /** 守护通道:high/low 折叠为 on,其余状态原样返回。 */
    fun dutyChannelState(appOn: Boolean, importance: Int?): String =
        when (val s = channelState(appOn, importance)) { "high", "low" -> "on"; else -> s }

    @Suppress("BatteryLife")
    fun requestBatteryExempt(ctx: Context) = open(ctx, Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")))

    /** 跳通道设置页(通知总开关开着时深链到本通道,否则 app 级)。非 Activity ctx 加 NEW_TASK。 */
    fun openChannelSettings(ctx: Context, channel: String) {
        // An Activity starts settings in its own task, but any other Context needs
        // FLAG_ACTIVITY_NEW_TASK or startActivity throws.
        val newTaskFlag = if (ctx is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
        val appOn = ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        // Candidates are tried in order: the channel page (offered only when app notifications are
        // on), then the app notification page. The first one that starts without throwing ends the
        // method.
        for (intent in listOf(
            if (appOn) Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, channel) else null,
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName),
        ).filterNotNull()) if (runCatching { ctx.startActivity(intent.addFlags(newTaskFlag)) }.isSuccess) return
        // This is reached only when no candidate started, and open adds its own fallback to the
        // same details page.
        open(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
    }

    /**
     * Component names per brand are in "package/class" form, and unflattenFromString expands a
     * class with a leading dot against the package. Lookup uses the exact key, so the brand passed
     * in must match these lowercase keys.
     */
    private val OEM_PAGES = mapOf(
        "huawei" to listOf(
            "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/.optimize.process.ProtectActivity"),
        "honor" to listOf(
            "com.hihonor.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"),
        "xiaomi" to listOf("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "vivo" to listOf(
            "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity",
            "com.iqoo.secure/.ui.phoneoptimize.BgStartUpManager"),
        "oppo" to listOf(
            "com.coloros.safecenter/.startupapp.StartupAppListActivity",
            "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
            "com.oplus.battery/com.oplus.startupapp.view.StartupAppListActivity"),
    )

    /** OEM 自启动管理:逐个候选尝试,都失败 -> 应用详情兜底。 */
    fun openOemSettings(ctx: Context, brand: String) {
        val newTaskFlag = if (ctx is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
        // An unknown brand gives an empty list and goes straight to the details page.
        for (c in OEM_PAGES[brand].orEmpty())
            if (runCatching { ctx.startActivity(Intent().setComponent(ComponentName.unflattenFromString(c)).addFlags(newTaskFlag)) }.isSuccess) return
        open(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
    }

    private fun open(ctx: Context, i: Intent) {
        val newTaskFlag = if (ctx is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
        // If the requested page cannot be started, the app details page is tried instead, and a
        // failure there is swallowed.
        runCatching { ctx.startActivity(i.addFlags(newTaskFlag)) }.onFailure {
            runCatching { ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")).addFlags(newTaskFlag)) }
        }
    }
}
