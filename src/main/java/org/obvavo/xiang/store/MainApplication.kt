/*
 * Application entry point that lazily builds the React host through the Expo factory from the
 * autolinked package list. On creation, it first reads the process name and stops early in any
 * process other than the main one. In the main process it sets the new-architecture release level,
 * loads React Native, and notifies the Expo lifecycle dispatcher, in that order. Configuration
 * changes are also forwarded to that dispatcher.
 */
package org.obvavo.xiang.store

import android.app.Application
import android.content.res.Configuration
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.io.File

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // 非主进程不初始化 RN/Expo 宿主;进程名读取失败时按主进程处理。
    val process = runCatching {
      // Trimming removes the trailing NUL padding so the name can be compared with packageName; a
      // read failure yields null and is treated as the main process.
      File("/proc/self/cmdline").readBytes().toString(Charsets.UTF_8).trim('\u0000', ' ', '\n')
    }.getOrNull()
    if (process != null && process != packageName) {
      Log.i("MainApplication", "process=$process 非主进程,跳过 RN/Expo 初始化")
      return
    }

    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
            // Resolves to STABLE; the catch only matters if the enum lacks that constant.
            ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
            ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
