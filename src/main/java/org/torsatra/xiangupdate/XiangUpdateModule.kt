package org.torsatra.xiangupdate

import android.app.Application
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.torsatra.contract.UpgradeSection
import org.torsatra.xiangconfig.XiangConfig
import org.torsatra.xiangconfig.XiangConfigModule

/**
 * RN 模块:应用内升级。check 判决当前配置的 upgrade 段,start/cancel/state 驱动 [AppUpdater],
 * dismiss 记下用户关掉的软档版本。
 */
class XiangUpdateModule : Module() {
  private val app: Application get() = appContext.reactContext!!.applicationContext as Application

  /** 单例判决编排,并发的 check 拿到 null。 */
  private val checker by lazy {
    Checker(
      read = XiangConfig::upgrade,
      refresh = { XiangConfig.refreshAsync(app, XiangConfigModule.appIdOf(app)) },
      apply = { UpgradeGate.apply(app, it) },
      blocked = { UpgradeGate.blocking != null },
    )
  }

  override fun definition() = ModuleDefinition {
    Name("XiangUpdate")

    OnCreate { AppUpdater.install(app) }

    // 返回 {verdict, section};已有检测在跑时返回 null。
    AsyncFunction("check") {
      checker.run()?.let { (verdict, section) -> mapOf("verdict" to verdict.name, "section" to section?.let(::sectionMap)) }
    }

    Function("start") {
      val activity = appContext.currentActivity ?: throw IllegalStateException("没有前台页面")
      AppUpdater.start(activity, XiangConfig.upgrade() ?: throw IllegalStateException("配置里没有升级信息"))
    }

    Function("cancel") { AppUpdater.cancel() }

    Function("state") { describe(AppUpdater.state) }

    Function("dismiss") { XiangConfig.upgrade()?.let { UpgradeGate.rememberDismissed(app, it.latestVersionCode) } }
  }

  private fun sectionMap(u: UpgradeSection): Map<String, Any?> = mapOf(
    "minVersionCode" to u.minVersionCode,
    "latestVersionCode" to u.latestVersionCode,
    "url" to u.url,
    "message" to u.message,
    "apk" to u.apk?.let { mapOf("versionCode" to it.versionCode, "sha256" to it.sha256, "sizeBytes" to it.sizeBytes, "urls" to it.urls) },
  )
}
