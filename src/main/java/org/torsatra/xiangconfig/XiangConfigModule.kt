/*
 * When the module is created, it reads an app id from a build-time string resource, installs a
 * config snapshot synchronously and then starts an asynchronous refresh, both through XiangConfig;
 * without a React context it only logs a warning.
 */
package org.torsatra.xiangconfig

import android.content.Context
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * RN 模块:创建时按本应用的 appId 安装配置快照并发起异步刷新。
 */
class XiangConfigModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("XiangConfig")

    // 模块创建:无 reactContext 则只告警不启动;否则同步装快照后异步刷新。
    OnCreate {
      val ctx = appContext.reactContext
      if (ctx == null) {
        // runCatching keeps an exception thrown by Log from escaping OnCreate.
        runCatching { Log.w("xiang_cfg", "OnCreate 无 reactContext,配置模块未启动") }
        return@OnCreate
      }
      val app = ctx.applicationContext!!
      val appId = appIdOf(app)
      XiangConfig.installSnapshotSync(app, appId)
      XiangConfig.refreshAsync(app, appId)
    }
  }

  companion object {
  /** 读构建时写入的 resValue `xiang_config_app` 作 appId;缺失时告警并返回空串。 */
  internal fun appIdOf(app: Context): String {
    val id = app.resources.getIdentifier("xiang_config_app", "string", app.packageName)
    // getIdentifier returns 0 when no such resource exists; the empty id then flows into
    // XiangConfig unchanged.
    if (id == 0) { runCatching { Log.w("xiang_cfg", "缺 resValue xiang_config_app —— 宿主没应用 xiang-config 插件?用出厂表") }; return "" }
    return app.resources.getString(id)
  }
  }
}
