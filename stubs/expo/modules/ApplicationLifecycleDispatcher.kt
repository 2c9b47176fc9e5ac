// Stand-in for the Expo host program (it cannot run here): only the members this app calls.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import expo.modules.core.interfaces.ApplicationLifecycleListener

/** Stand-in: hands the application's life to the listeners of every package in the app's list. */
object ApplicationLifecycleDispatcher {
  private var listeners: List<ApplicationLifecycleListener>? = null

  private fun listeners(app: Application): List<ApplicationLifecycleListener> =
    listeners ?: ExpoModulesPackageList.getPackageList()
      .flatMap { it.createApplicationLifecycleListeners(app) }
      .also { listeners = it }

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    listeners = null
    listeners(application).forEach { it.onCreate(application) }
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners(application).forEach { it.onConfigurationChanged(newConfig) }
  }
}
