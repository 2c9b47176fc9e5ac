/*
 * Exposes an Expo module that routes JavaScript calls to an Announcer, to XiangStoreOnlineService
 * and to Perms helpers. The Announcer exists only between OnCreate and OnDestroy, so speak
 * resolves false outside that window. Calls that open settings pass the current activity when one
 * exists, else the application context.
 */
package org.torsatra.xiangstorevoice

import android.content.Context
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class XiangStoreVoiceModule : Module() {
  /**
   * Re-read on every access, and the non-null assertion throws if no React context is attached.
   */
  private val ctx: Context get() = appContext.reactContext!!.applicationContext
  private var announcer: Announcer? = null

  override fun definition() = ModuleDefinition {
    Name("XiangStoreVoice")

    OnCreate {
      announcer = Announcer(ctx)
      // Failures are only logged, so module creation still finishes and the announcer stays
      // usable.
      runCatching { XiangStoreOnlineService.ensureChannel(ctx, "") }
        .onFailure { Log.w("xiang_store_online", "ensure channel: $it") }
    }

    OnDestroy {
      announcer?.release()
      announcer = null
    }

    AsyncFunction("speak") { texts: List<String>, promise: Promise ->
      val a = announcer
      if (a == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      // The promise settles only when the announcer invokes this callback, carrying its ok flag.
      a.speak(texts) { ok -> promise.resolve(ok) }
    }

    Function("stop") {
      announcer?.stop()
    }

    // 启动 XiangStoreOnlineService
    Function("startOnline") { title: String, text: String, channelName: String ->
      XiangStoreOnlineService.start(ctx, title, text, channelName)
    }

    Function("stopOnline") {
      XiangStoreOnlineService.stop(ctx)
    }

    // 返回权限快照的 JSON 字符串（见 Perms.snapshotJson）
    Function("perms") {
      Perms.snapshotJson(Perms.snapshot(ctx)).toString()
    }

    // 申请关闭电池优化
    Function("requestBatteryExempt") {
      Perms.requestBatteryExempt(appContext.currentActivity ?: ctx)
    }

    // 跳转厂商设置页
    Function("openOemSettings") { oem: String ->
      Perms.openOemSettings(appContext.currentActivity ?: ctx, oem)
    }

    // 跳转通知渠道设置
    Function("openChannelSettings") { channel: String ->
      Perms.openChannelSettings(appContext.currentActivity ?: ctx, channel)
    }
  }
}
