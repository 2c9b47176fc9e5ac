// Stand-in for the Expo host program (it cannot run here): only the members this app calls.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

/** Stand-in: Expo's wrapper, forwarding to the app's own delegate. */
class ReactActivityDelegateWrapper(
  activity: Activity,
  @Suppress("unused") private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onDestroy() = delegate.onDestroy()
  override fun onBackPressed() = delegate.onBackPressed()
}
