/*
 * Drives the XiangStoreVoice native module through the Expo host, as the JavaScript side would.
 * Before each test, MainActivity is set up on the host taken from the application. call() turns
 * the host's callback into a blocking result. The tests cover playback of cached speech segments
 * with volume and audio-focus handling, starting and stopping the foreground service, and the
 * permission report together with the settings pages it opens.
 */
package org.torsatra.xiangstorevoice

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.obvavo.xiang.store.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class XiangStoreVoiceModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in start() before every test.
     */
    private lateinit var host: ExpoReactHost

    @Before fun start() {
        host = (app as ReactApplication).reactHost as ExpoReactHost
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * args is a JSON array in text form. The result is passed through a queue and waited on for up
     * to 10 seconds. A callback error is rethrown by getOrThrow, and a timeout makes poll return
     * null, so the !! throws.
     */
    private fun call(fn: String, args: String = "[]"): Any? {
        val q = LinkedBlockingQueue<Result<Any?>>()
        host.call("XiangStoreVoice", fn, JSONArray(args)) { v, e -> q += if (e != null) Result.failure(e) else Result.success(v) }
        return q.poll(10, TimeUnit.SECONDS)!!.getOrThrow()
    }

    @Test fun speakPlaysCachedSegmentsInOneLoudFocusedSession() {
        // Writes cache files straight to the voice-cache/beiru-s5 folder. The lambda returns null
        // for every text, so any segment not written here has nothing to come from.
        val cache = PcmFileCache(File(app.filesDir, "voice-cache/beiru-s5")) { null }
        // Each segment is 1600 bytes of value 3.
        for (t in listOf("您有新的订单", "请及时处理")) cache.fileOf(t).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1600) { 3 }) }
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume 5 is set so that its restoration after speaking can be checked.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val writes = mutableListOf<Pair<Int, Int>>()
        // Records, for each AudioTrack write, the byte count and the music volume at that moment.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
            writes += data.size to am.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            // The " " element is not played as a segment. The two cached segments arrive as a
            // single write of 1600 + 1600 = 3200 bytes.
            assertEquals(true, call("speak", """[["您有新的订单", " ", "请及时处理"]]"""))
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
        // One write of both segments at full volume; the volume is back and the focus returned.
        assertEquals(listOf(3200 to am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), writes)
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The focus request that was abandoned must be the same object that was requested.
        val focus = shadowOf(am).lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.focusGain)
        assertSame(focus, shadowOf(am).lastAbandonedAudioFocusRequest)
        // A segment that must be synthesised meets the refused licence.
        assertEquals(false, call("speak", """[["您有新的订单", "新订单"]]"""))
        call("stop")
    }

    /**
     * The three arguments become the notification title, the notification text and the channel
     * name.
     */
    @Test fun startOnlineRunsForegroundServiceUntilStopOnline() {
        assertEquals(true, call("startOnline", """["营业中", "正在接单", "店铺在线"]"""))
        // The module only sends startService; the test then builds the service itself with that
        // intent and runs its start command.
        val intent: Intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(XiangStoreOnlineService::class.java, intent).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(XiangStoreOnlineService.CHANNEL, n.channelId)
        assertEquals("营业中", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("正在接单", n.extras.getString(Notification.EXTRA_TEXT))
        // The notification must be ongoing; only that flag bit is compared.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags and Notification.FLAG_ONGOING_EVENT)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("店铺在线", nm.getNotificationChannel(XiangStoreOnlineService.CHANNEL).name)
        call("stopOnline")
        // stopOnline must stop the same component that startOnline started.
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
    }

    @Test fun permsReportsThreeStatesAndSettingsCallsOpenPages() {
        // The JSON string is parsed and printed again before the comparison, and the comparison
        // includes key order.
        fun perms() = JSONObject(call("perms") as String).toString()
        // Default Robolectric state: battery optimisation applies, notifications are enabled and
        // the duty channel is on.
        assertEquals("""{"batteryOpt":"optimized","notif":"granted","dutyChannel":"on"}""", perms())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With app notifications off, the duty channel reports "blocked" along with "denied".
        assertEquals("""{"batteryOpt":"whitelisted","notif":"denied","dutyChannel":"blocked"}""", perms())
        call("requestBatteryExempt")
        val battery = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)
        // Opened from the current activity: no new task.
        assertEquals(0, battery.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The lowercase "xiaomi" also maps to the MIUI autostart page. Activity checking is off
        // here, so the first candidate starts.
        call("openOemSettings", """["xiaomi"]""")
        assertEquals("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            shadowOf(app).nextStartedActivity.component!!.flattenToString())
        // App notifications are off, so the app-level page is opened rather than the channel's.
        call("openChannelSettings", """["${XiangStoreOnlineService.CHANNEL}"]""")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertNotNull(host.modules["XiangStoreVoice"])
    }
}
