// Stand-in for the Expo host program (it cannot run here): only the members this app calls.
package expo.modules.splashscreen

import android.app.Activity

/** Stand-in: keeps the splash of [registerOnActivity]'s activity until the host shows its content. */
object SplashScreenManager {
  @Volatile var showingOn: Activity? = null
    private set

  @JvmStatic
  fun registerOnActivity(activity: Activity) {
    showingOn = activity
  }

  internal fun hide(activity: Activity) {
    if (showingOn === activity) showingOn = null
  }
}
