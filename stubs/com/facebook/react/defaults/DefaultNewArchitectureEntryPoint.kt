// Stand-in for React Native's host program: only the members this app calls.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  @JvmStatic val fabricEnabled: Boolean get() = true
}

/** Stand-in: the delegate of the new architecture. */
open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String?,
  @Suppress("unused") private val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
