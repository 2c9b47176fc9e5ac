/*
 * Tests Perms under Robolectric in two parts. The first part is the pure mapping from the app
 * notification switch and a channel's importance to state strings. The second is the order in
 * which the settings openers fall back from one page to the next. The second test makes chosen
 * intents resolvable through the shadow package manager, then reads each launched intent off the
 * shadow application's queue. Resolve entries and the notification switch carry over from step to
 * step inside that test, so the order of its steps matters.
 */
package org.torsatra.xiangstorevoice

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun channelStatesByImportanceAndAppSwitch() {
        // A null importance gives "missing" even with the app switch off, so a missing channel
        // wins over a blocked app.
        assertEquals("missing", Perms.channelState(false, null))
        // With the app switch off, even a high-importance channel reports "blocked".
        assertEquals("blocked", Perms.channelState(false, NotificationManager.IMPORTANCE_HIGH))
        assertEquals("blocked", Perms.channelState(true, NotificationManager.IMPORTANCE_NONE))
        // IMPORTANCE_DEFAULT falls in the "low" bucket; only the higher importance below reads
        // "high".
        assertEquals("low", Perms.channelState(true, NotificationManager.IMPORTANCE_DEFAULT))
        assertEquals("high", Perms.channelState(true, NotificationManager.IMPORTANCE_MAX))
        // The duty channel only reports on/blocked/missing: LOW and HIGH importance both give
        // "on".
        assertEquals("on", Perms.dutyChannelState(true, NotificationManager.IMPORTANCE_LOW))
        assertEquals("on", Perms.dutyChannelState(true, NotificationManager.IMPORTANCE_HIGH))
        assertEquals("blocked", Perms.dutyChannelState(false, NotificationManager.IMPORTANCE_LOW))
        // A null importance gives "missing" even while app notifications are on.
        assertEquals("missing", Perms.dutyChannelState(true, null))
    }

    /**
     * Registers an activity for intents matching i, so they resolve and can be started while
     * activity checking is on.
     */
    private fun resolvable(i: Intent) =
        shadowOf(app.packageManager).addResolveInfoForIntent(i, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Page" }
        })

    /**
     * Pops the next started activity, giving its action or, for a component-only intent, its short
     * component name; null when nothing was started. Each call consumes one intent.
     */
    private fun opened(): String? = shadowOf(app).nextStartedActivity?.let { it.action ?: it.component?.flattenToShortString() }

    @Test fun settingsPagesFallBackInOrder() {
        // With activity checking on, starting an intent that resolves to nothing throws instead of
        // being recorded, which is what pushes Perms on to its next candidate.
        shadowOf(app).checkActivities(true)
        // Built with the details action and the app's package: URI, so it matches the details
        // intent Perms launches.
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        resolvable(details)
        // Nothing but the details page resolves: every call ends there.
        Perms.openChannelSettings(app, XiangStoreOnlineService.CHANNEL)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened())
        Perms.requestBatteryExempt(app)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened())
        Perms.openOemSettings(app, "Xiaomi")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened())
        // The second OEM candidate opens when the first is missing.
        shadowOf(app.packageManager).addActivityIfNotPresent(
            ComponentName.unflattenFromString("com.iqoo.secure/.ui.phoneoptimize.BgStartUpManager")!!)
        Perms.openOemSettings(app, "vivo")
        // The vivo candidate has no action, so opened() reports its flattened component.
        assertEquals("com.iqoo.secure/.ui.phoneoptimize.BgStartUpManager", opened())
        // The app notification page is next after the channel page; the channel page goes first
        // only while app notifications are on.
        resolvable(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS))
        // Registering the channel page makes it the first choice while app notifications are on.
        resolvable(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS))
        Perms.openChannelSettings(app, XiangStoreOnlineService.CHANNEL)
        val channelPage = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channelPage.action)
        assertEquals(XiangStoreOnlineService.CHANNEL, channelPage.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // Only the NEW_TASK bit is compared, since the page is started from the application
        // context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, channelPage.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // Turning app notifications off makes openChannelSettings skip the channel page even
        // though it resolves.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        Perms.openChannelSettings(app, XiangStoreOnlineService.CHANNEL)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened())
    }
}
