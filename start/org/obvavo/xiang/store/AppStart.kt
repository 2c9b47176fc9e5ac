package org.obvavo.xiang.store

import android.os.Build
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import loopback.LoopbackHosts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The app's start under Robolectric, playing the JavaScript side: see the README.
 * -Dxiang.script=FILE (one call a line: `Module.function [json args]`, `back`, `wait MS`),
 * -Dxiang.files=DIR (copied into the app's files folder first), -Dxiang.maker=NAME (the device's
 * maker), -Dxiang.serve=DIR (served over HTTPS for the hosts the code fetches files from).
 */
@RunWith(RobolectricTestRunner::class)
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
    }
    idle(200) { false }
  }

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
