package org.torsatra.xiangstorevoice

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XiangStoreOnlineServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun promotesWithOngoingNotificationOnNamedChannel() {
        assertTrue(XiangStoreOnlineService.start(app, "营业中", "正在接单", "店铺在线"))
        val intent: Intent = shadowOf(app).nextStartedService
        val ctl = Robolectric.buildService(XiangStoreOnlineService::class.java, intent).create().startCommand(0, 1)
        val shadow = shadowOf(ctl.get())
        val n = shadow.lastForegroundNotification
        assertEquals(XiangStoreOnlineService.CHANNEL, n.channelId)
        assertEquals("营业中", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("正在接单", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, ctl.get().foregroundServiceType)
        val nm = app.getSystemService(NotificationManager::class.java)
        val ch = nm.getNotificationChannel(XiangStoreOnlineService.CHANNEL)
        assertEquals("店铺在线", ch.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.importance)
        // An empty name falls back to the default channel name.
        XiangStoreOnlineService.ensureChannel(app, "")
        assertEquals("营业状态", nm.getNotificationChannel(XiangStoreOnlineService.CHANNEL).name)
        XiangStoreOnlineService.stop(app)
        assertEquals(XiangStoreOnlineService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
