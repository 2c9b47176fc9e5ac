package org.obvavo.xiang.store

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.pm.Signature
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import loopback.ApiHost
import loopback.ConfigHost
import loopback.LoopbackHosts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.cert.CertificateFactory

/**
 * The app's start under Robolectric, playing the JavaScript side: see the README.
 * -Dxiang.script=FILE (one call a line: `Module.function [json args]`, `back`, `wait MS`, `page` (the texts of
 * the page the app opened last), `tap TEXT` (clicks its view with that text)), -Dxiang.canInstall=true,
 * -Dxiang.files=DIR (copied into the app's files folder first), -Dxiang.maker=NAME (the device's
 * maker), -Dxiang.serve=DIR (served over HTTPS for the hosts the code fetches files from), -Dxiang.signer=FILE
 * (the installed app's signing certificate, X.509; without it the app has none). APKs' signer certificates
 * are read by the stand-in androidhost.ArchiveReader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [androidhost.ArchiveReader::class])
class AppStart {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    System.getProperty("xiang.files")?.let { File(it).copyRecursively(app.filesDir, overwrite = true) }
    System.getProperty("xiang.maker")?.let {
      ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", it)
      ReflectionHelpers.setStaticField(Build::class.java, "BRAND", it)
    }
    System.getProperty("xiang.serve")?.let { LoopbackHosts.serveFolder(File(it)) }
    if (LoopbackHosts.enabled()) LoopbackHosts.start()
    ApiHost.install(System.getProperty("xiang.api")?.let(::File))  // -Dxiang.api=FILE seeds the API host stand-in
    ConfigHost.install()
    // -Dxiang.canInstall=true: the user has allowed this app to install apps.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(System.getProperty("xiang.canInstall") == "true")
    System.getProperty("xiang.signer")?.let { f ->
      val cert = File(f).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
      shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert.encoded))
    }

    val host = (app as ReactApplication).reactHost as ExpoReactHost
    host.onEvent = { module, name, body -> print(JSONObject().put("event", "$module.$name").put("body", json(body))) }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    print(JSONObject().put("started", activity.javaClass.simpleName).put("mainComponent", host.mainComponentName)
      .put("modules", JSONArray(host.modules.keys)))

    val script = System.getProperty("xiang.script")?.let { File(it).readLines() } ?: emptyList()
    for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val out = JSONObject().put("call", line)
      when {
        line == "back" -> {
          activity.onBackPressed()
          out.put("finishing", activity.isFinishing)
        }
        line.startsWith("wait ") -> idle(line.substringAfter(' ').toLong()) { false }
        line == "page" -> out.put("texts", JSONArray(page?.let { texts(it.window.decorView) }))
        line.startsWith("tap ") -> out.put("tapped", page?.let { find(it.window.decorView, line.substringAfter(' ')) }?.performClick())
        else -> {
          val name = line.substringBefore(' ')
          val args = JSONArray(line.substringAfter(' ', "[]"))
          var done = false
          host.call(name.substringBefore('.'), name.substringAfter('.'), args) { value, error ->
            synchronized(out) {
              if (error != null) out.put("error", error.toString()) else out.put("result", json(value))
              done = true
            }
          }
          idle(60_000) { synchronized(out) { done } }
        }
      }
      print(out)
      started()
    }
    idle(200) { false }
  }

  private var page: Activity? = null

  private val services = mutableMapOf<String, ServiceController<out Service>>()
  private var startId = 0

  /**
   * Android brings up what the app started: each intent is printed, the app's own pages come up with their texts
   * (other apps' pages are only printed), and the app's own services are created and run their start command.
   */
  private fun started() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    val own = { c: ComponentName? -> c?.takeIf { it.packageName == RuntimeEnvironment.getApplication().packageName }?.className }
    while (true) {
      val intent = app.nextStartedService ?: break
      val o = JSONObject().put("startService", intent.component?.flattenToShortString() ?: intent.action)
      val name = own(intent.component)
      if (name != null) {
        val ctl = services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
        val service = ctl.withIntent(intent).startCommand(0, ++startId).get()
        val n = shadowOf(service).lastForegroundNotification
        if (shadowOf(service).isStoppedBySelf) o.put("stoppedSelf", services.remove(name)?.destroy() != null)
        else if (n != null) o.put("notification", JSONObject().put("channel", n.channelId)
          .put("title", n.extras.getString(Notification.EXTRA_TITLE)).put("text", n.extras.getString(Notification.EXTRA_TEXT))
          .put("channelName", service.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId)?.name))
      }
      print(o)
    }
    while (true) {
      val c = app.nextStoppedService?.component ?: break
      print(JSONObject().put("stopService", c.flattenToShortString()).put("destroyed", services.remove(c.className)?.destroy() != null))
    }
    while (true) {
      val intent = app.nextStartedActivity ?: return
      val o = JSONObject().put("startActivity", intent.component?.flattenToShortString() ?: intent.action).put("data", intent.dataString)
      val cls = own(intent.component)?.let { Class.forName(it).asSubclass(Activity::class.java) }
      if (cls != null && cls != MainActivity::class.java) {
        page = Robolectric.buildActivity(cls, intent).setup().get()
        o.put("texts", JSONArray(texts(page!!.window.decorView)))
      }
      print(o)
    }
  }

  private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else listOfNotNull((v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() })

  private fun find(v: View, text: String): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
    else v.takeIf { (it as? TextView)?.text?.toString() == text }

  /** Runs the main looper until [until] holds or [ms] have passed. */
  private fun idle(ms: Long, until: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!until() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun print(o: JSONObject) = println(o.toString())

  private fun json(v: Any?): Any? = when (v) {
    null, Unit -> JSONObject.NULL
    is Bundle -> JSONObject().also { o -> v.keySet().forEach { o.put(it, json(@Suppress("DEPRECATION") v.get(it))) } }
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), json(x)) } }
    is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(json(it)) } }
    is Array<*> -> json(v.toList())
    else -> JSONObject.wrap(v)
  }
}
