// Stand-in for the app's API host (https://api-test.xiang.example/v1/...): push token endpoints,
// with in-memory state. Registered on LoopbackHosts.
package loopback

import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object ApiHost {
  const val HOST = "api-test.xiang.example"

  /** Push tokens by "device_id/bundle_id": the uploaded body plus the session token it came with. */
  val pushTokens = ConcurrentHashMap<String, JSONObject>()

  fun install() {
    LoopbackHosts.route(HOST, ::handle)
  }

  @Synchronized
  fun handle(req: RecordedRequest): MockResponse {
    val session = req.headers["token"].orEmpty()
    if (session.isEmpty()) return json(401, JSONObject().put("msg", "token required"))
    val path = req.url.encodedPath
    val body = req.body?.utf8()?.takeIf { it.isNotEmpty() }?.let(::JSONObject) ?: JSONObject()
    return when {
      path == "/v1/user/push_token" && req.method == "POST" -> {
        val device = body.optString("device_id")
        val token = body.optString("token")
        if (device.isEmpty() || token.isEmpty()) return json(400, JSONObject().put("msg", "device_id and token required"))
        pushTokens["$device/${body.optString("bundle_id")}"] = body.put("session", session)
        json(200, JSONObject())
      }
      path == "/v1/user/push_token" && req.method == "DELETE" -> {
        pushTokens.remove("${req.url.queryParameter("device_id")}/${req.url.queryParameter("bundle_id")}")
        json(200, JSONObject())
      }
      else -> json(404, JSONObject().put("msg", "no such endpoint"))
    }
  }

  private fun json(code: Int, o: Any): MockResponse =
    MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(o.toString()).build()
}
