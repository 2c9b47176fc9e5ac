/*
 * Runs a foreground service whose only job is an ongoing notification showing business status,
 * posted on the duty channel that Perms inspects. start passes a title, text and channel name as
 * Intent extras to onStartCommand. That method creates or renames the channel, builds the
 * notification and promotes the service to the foreground. Every start reuses NOTIF_ID, so a
 * repeated start replaces the same notification instead of adding another, and stop ends the
 * service together with its notification.
 */
package org.torsatra.xiangstorevoice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/** 前台服务:显示营业状态常驻通知,通知走单独的守护通道。 */
class XiangStoreOnlineService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Missing extras become empty strings, and an empty channel name makes ensureChannel use the
     * default name. START_NOT_STICKY is returned whether promotion succeeds or fails, so the
     * system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = runCatching {
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()
        val text = intent?.getStringExtra(EXTRA_TEXT).orEmpty()
        val channelName = intent?.getStringExtra(EXTRA_CHANNEL).orEmpty()
        val notif = build(title, text, channelName)
        // Android 14+ 需要显式给出前台服务类型
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTIF_ID, notif)
    }.onFailure {
        // If the system refuses foreground promotion, the service stops itself instead of running
        // without its notification.
        Log.w(TAG, "startForeground failed: $it")
        stopSelf()
    }.let { Service.START_NOT_STICKY }

    private fun build(title: String, text: String, channelName: String): Notification {
        // 点击通知回到应用启动页
        val tap = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        // SINGLE_TOP with CLEAR_TOP brings an existing launch activity forward instead of stacking
        // a new one. FLAG_UPDATE_CURRENT refreshes the existing PendingIntent for request code 0.
        val pi = PendingIntent.getActivity(this, 0, tap.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // On API 26 and above the channel must exist before the builder names it, while older
        // versions have no channels.
        return (if (Build.VERSION.SDK_INT >= 26) {
            ensureChannel(this, channelName)
            Notification.Builder(this, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title).setContentText(text)
            .setContentIntent(pi).setOngoing(true).setShowWhen(false).build()
    }

    companion object {
        private const val TAG = "xiang_store_online"
        /**
         * Public because Perms looks up this channel by the same id.
         */
        const val CHANNEL = "xiang_store_online"
        private const val NOTIF_ID = 7201
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_CHANNEL = "channel"

        /** 启动前台服务;被系统拒绝时记录日志并返回 false。 */
        fun start(ctx: Context, title: String, text: String, channelName: String): Boolean {
            val i = Intent(ctx, XiangStoreOnlineService::class.java)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_CHANNEL, channelName)
            return runCatching {
                // From API 26, startForegroundService requires the service to call startForeground
                // soon after starting, which onStartCommand does. A refusal surfaces as an
                // exception and makes this return false.
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
            }.onFailure { Log.w(TAG, "start refused: $it") }.isSuccess
        }

        /** 建/重命名守护通道;名字为空时用默认名。通道已存在时 createNotificationChannel 只更新名字。 */
        fun ensureChannel(ctx: Context, name: String) {
            if (Build.VERSION.SDK_INT >= 26) {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // IMPORTANCE_LOW:常驻通知栏,不弹横幅
                nm.createNotificationChannel(NotificationChannel(CHANNEL,
                    name.ifEmpty { "营业状态" },
                    NotificationManager.IMPORTANCE_LOW))
            }
        }

        /** 停止前台服务。 */
        fun stop(ctx: Context) {
            // Stopping the service also removes its foreground notification.
            ctx.stopService(Intent(ctx, XiangStoreOnlineService::class.java))
        }
    }
}
