/*
 * Boots the app under Robolectric through its manifest and checks what startup leaves behind: the
 * application class, the React Native entry point flag, the interceptor chain on the shared OkHttp
 * client, the Expo host's main component and the launch activity's splash theme. Both tests then
 * press back on MainActivity; on the default SDK the activity finishes, while with SDK_INT forced
 * to R it stays alive.
 */
package org.obvavo.xiang.store

import android.os.Build
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.modules.network.OkHttpClientProvider
import expo.modules.ExpoReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.torsatra.edgesign.ApexInterceptor
import org.torsatra.edgesign.EdgeSignInterceptor

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsThroughManifestAndDispatcher() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    // EdgeSignLifecycle, reached through the package list and the dispatcher, installed the app's client.
    assertEquals(
      listOf(ApexInterceptor::class.java, EdgeSignInterceptor::class.java),
      OkHttpClientProvider.createClient().interceptors.map { it.javaClass },
    )
    // setup() drives the activity through creation to resumed, as a real launch would.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("main", ((app as ReactApplication).reactHost as ExpoReactHost).mainComponentName)
    // callGetThemeResId reads the theme the activity actually set, which must be the splash theme.
    assertEquals(R.style.Theme_App_SplashScreen, shadowOf(activity).callGetThemeResId())

    // Back on S and later finishes through the default.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnRAndBelowMovesTheTaskToBack() {
    // SDK_INT is a static final field, so it is changed by reflection and set back in finally even
    // when an assertion fails.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }
}
