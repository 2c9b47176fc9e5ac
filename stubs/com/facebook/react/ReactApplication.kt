// Stand-in for React Native's host program (it cannot run here): only the members this app calls.
package com.facebook.react

import android.app.Activity
import android.app.Application

/** Stand-in: the application side of the React Native host. */
interface ReactApplication {
  /** The old-architecture host; this app runs on [reactHost] only. */
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("reactNativeHost is not used with the new architecture")

  val reactHost: ReactHost
}

/** Stand-in: the runtime that shows the main component and holds the native modules. */
interface ReactHost {
  fun start(activity: Activity, mainComponentName: String?)

  /** Whether JavaScript took the back press; false hands it to the activity's default. */
  fun onBackPressed(): Boolean

  fun destroy()
}

/** Stand-in: the old-architecture host, never built by this app. */
abstract class ReactNativeHost protected constructor(val application: Application)

/** Stand-in: a package of native React Native modules. */
interface ReactPackage

/** Stand-in for the list that React Native's autolinking generates; this app links no React Native package of its own. */
class PackageList(@Suppress("unused") private val application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

/** Stand-in: loads React Native's native libraries; there are none here. */
object ReactNativeApplicationEntryPoint {
  @Volatile var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") application: Application) {
    loaded = true
  }
}
