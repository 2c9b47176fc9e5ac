package org.torsatra.config

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import loopback.ConfigHost
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.torsatra.contract.ConfigSink
import org.torsatra.contract.FullSnapshot
import org.torsatra.contract.ModuleOverrides
import org.torsatra.contract.RemoteState

/**
 * The remote config layer's caller, as an Application would be: `ConfigRemoteWiring.install` with a
 * printing sink and a loopback source (the config host stand-in's envelope, signed by a key that is
 * not built in). Prints the startup state, a fetch round and its outcome, refreshNow and the count.
 * Run: `mvn -q test -Dtest=ConfigExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigExample {
  private fun print(vararg kv: Pair<String, Any?>) = println(JSONObject(kv.toMap()).toString())

  private val sink = object : ConfigSink {
    override fun installStartupAssets(snapshot: FullSnapshot) = print("sink" to "startupAssets")
    override fun installStartupOverrides(overrides: ModuleOverrides) = print("sink" to "startupOverrides")
    override fun installStartupRemote(state: RemoteState) = print("sink" to "startupRemote", "state" to state.javaClass.simpleName)
    override suspend fun submitOverrides(overrides: ModuleOverrides) = print("sink" to "overrides")
    override suspend fun submitRemote(state: RemoteState) = print("sink" to "remote", "state" to state.javaClass.simpleName)
  }

  @Test
  fun run() {
    val envelope = ConfigHost.envelope()
    val server = MockWebServer()
    server.dispatcher = object : mockwebserver3.Dispatcher() {
      override fun dispatch(request: mockwebserver3.RecordedRequest) =
        MockResponse.Builder().body(envelope).setHeader("ETag", "\"v1\"").build()
    }
    server.start()
    val app = RuntimeEnvironment.getApplication()
    val runtime = ConfigRemoteWiring.install(
      app, sink, setOf("im"), object : RoutePolicy { override fun accepts(route: String) = true },
      sourceUrl = server.url("/config.json").toString(),
    )
    // The process comes to the foreground: the scheduler runs its first round. (Robolectric runs no
    // androidx.startup initializer, so the process lifecycle is moved here as Android would move it.)
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.STARTED
    waitFor { ConfigRemoteWiring.getFetchAttempts() == 1 }
    val got = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!
    print("fetch" to got.url.toString(), "attempts" to ConfigRemoteWiring.getFetchAttempts(),
      "outcome" to runtime.pipeline.onFetchCompleted(envelope.toByteArray(), "\"v1\"").get().name,
      "etag" to runtime.pipeline.currentEtag)
    ConfigRemoteWiring.refreshNow()
    waitFor { ConfigRemoteWiring.getFetchAttempts() == 2 }
    print("refreshNow" to server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!.url.toString(), "attempts" to ConfigRemoteWiring.getFetchAttempts())
    server.close()
  }

  private fun waitFor(until: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!until() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }
}
