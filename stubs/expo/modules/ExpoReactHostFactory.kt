// Stand-in for the Expo/React Native host program (it cannot run here): the host that creates the
// app's modules and lets a caller play the JavaScript side (call functions, receive events).
package expo.modules

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.splashscreen.SplashScreenManager
import org.json.JSONArray
import java.util.concurrent.Executors

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context.applicationContext, packageList)
}

/** Stand-in host: creates every module of the app's list on start, calls their functions by name. */
class ExpoReactHost(private val context: Context, @Suppress("unused") val packages: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context, null)
  val modules = LinkedHashMap<String, Module>()
  var mainComponentName: String? = null
    private set
  private val asyncQueue = Executors.newSingleThreadExecutor { r -> Thread(r, "expo-modules").apply { isDaemon = true } }

  /** Receives every event a module sends, as JavaScript's listeners would. */
  var onEvent: (module: String, name: String, body: Bundle?) -> Unit
    get() = appContext.eventSink
    set(value) { appContext.eventSink = value }

  override fun start(activity: Activity, mainComponentName: String?) {
    appContext.currentActivity = activity
    if (modules.isEmpty()) {
      for (cls in ExpoModulesPackageList.getModulesList()) {
        val module = cls.getDeclaredConstructor().newInstance()
        module.attach(appContext)
        modules[module.definitionData.name] = module
        module.definitionData.onCreate?.invoke()
      }
    }
    this.mainComponentName = mainComponentName
    SplashScreenManager.hide(activity)
  }

  override fun onBackPressed(): Boolean = false

  override fun destroy() {
    modules.values.forEach { it.definitionData.onDestroy?.invoke() }
    modules.clear()
    appContext.currentActivity = null
  }

  /**
   * Calls `module.function` with JSON arguments; [done] gets the result or the error. A sync
   * function answers on the calling thread, an async one on the modules' queue.
   */
  fun call(module: String, function: String, args: JSONArray, done: (Any?, Throwable?) -> Unit) {
    val def = modules[module]?.definitionData?.functions?.get(function)
    if (def == null) {
      done(null, NoSuchMethodException("$module.$function"))
      return
    }
    val promise = object : Promise {
      override fun resolve(value: Any?) = done(value, null)
      override fun reject(code: String, message: String?, cause: Throwable?) =
        done(null, cause ?: Exception("$code: $message"))
    }
    val run = {
      try {
        val result = def.call(args, promise)
        if (!def.takesPromise) done(result, null)
      } catch (e: Throwable) {
        done(null, e)
      }
    }
    if (def.async) asyncQueue.execute(run) else run()
  }
}
