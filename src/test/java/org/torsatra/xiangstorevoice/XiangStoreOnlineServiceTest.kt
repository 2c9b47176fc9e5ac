/*
 * Tests XiangStoreOnlineService under Robolectric in two cases. A normal start promotes the
 * service to the foreground with the special-use type and creates its channel with a default name
 * at low importance. A start whose startForeground throws makes the service stop itself, return
 * START_NOT_STICKY and post no foreground notification.
 */
package org.torsatra.xiangstorevoice

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    @Test fun specialUseTypeDefaultChannelNameAndStopOnRefusedPromotion() {
        // An empty intent carries no texts, so the channel gets its default name; startCommand(0,
        // 1) runs onStartCommand with flags 0 and start id 1.
        val ok = Robolectric.buildService(XiangStoreOnlineService::class.java, Intent()).create().startCommand(0, 1).get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, ok.foregroundServiceType)
        val ch = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(XiangStoreOnlineService.CHANNEL)
        assertEquals("营业状态", ch.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.importance)
        // A refused promotion stops the service; the system is not asked to restart it.
        val ctl = Robolectric.buildService(XiangStoreOnlineService::class.java, Intent()).create()
        // Makes the next startForeground throw, as the system does when it refuses a foreground
        // promotion.
        shadowOf(ctl.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
        // onStartCommand is called directly so its return value can be checked.
        assertEquals(android.app.Service.START_NOT_STICKY, ctl.get().onStartCommand(Intent(), 0, 1))
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
        assertNull(shadowOf(ctl.get()).lastForegroundNotification)
    }
}
