// Stand-in for the app's API host (https://api-test.xiang.example/v1/...) and the media host its
// uploads are served from: push tokens, channels, channel messages with their read extras, and
// uploaded files, all in memory (seedable from a JSON data file). Registered on LoopbackHosts.
package loopback

import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object ApiHost {
  const val HOST = "api-test.xiang.example"
  const val MEDIA = "media.primary.example"

  class Msg(
    val id: String, val seq: Int, val channelId: String, val channelType: Int, val from: String,
    val ts: Long, val payload: JSONObject,
  ) {
    /** Session tokens that marked it read. */
    val readers = HashSet<String>()
    var extraVersion = 0L
  }

  /** Push tokens by "device_id/bundle_id": the uploaded body plus the session token it came with. */
  val pushTokens = ConcurrentHashMap<String, JSONObject>()
  /** Channels by "type/id": their extra (customer_code ...). */
  val channels = ConcurrentHashMap<String, JSONObject>()
  /** Messages by "type/id", in seq order. */
  val messages = HashMap<String, MutableList<Msg>>()
  /** Uploaded files by path. */
  val files = ConcurrentHashMap<String, ByteArray>()
  private var extraVersion = 0L
  private var nextId = 1000L

  fun install() {
    LoopbackHosts.route(HOST, ::handle)
    LoopbackHosts.route(MEDIA) { req ->
      files[req.url.encodedPath.removePrefix("/")]
        ?.let { MockResponse.Builder().addHeader("Content-Type", "image/jpeg").body(Buffer().write(it)).build() }
        ?: MockResponse.Builder().code(404).build()
    }
  }

  /**
   * Data file: {"channels":[{"channel_id","channel_type","customer_code"}],
   * "messages":[{"channel_id","channel_type","from_uid","timestamp","payload":{..}}]} (messages in order).
   */
  @Synchronized
  fun seed(file: File) {
    val o = JSONObject(file.readText())
    val chs = o.optJSONArray("channels") ?: JSONArray()
    for (i in 0 until chs.length()) {
      val c = chs.getJSONObject(i)
      channels["${c.getInt("channel_type")}/${c.getString("channel_id")}"] =
        JSONObject().put("customer_code", c.optString("customer_code"))
    }
    val ms = o.optJSONArray("messages") ?: JSONArray()
    for (i in 0 until ms.length()) {
      val m = ms.getJSONObject(i)
      add(m.getString("channel_id"), m.getInt("channel_type"), m.getString("from_uid"),
        m.optLong("timestamp", System.currentTimeMillis() / 1000), m.getJSONObject("payload"))
    }
  }

  @Synchronized
  fun add(channelId: String, channelType: Int, from: String, ts: Long, payload: JSONObject): Msg {
    val list = messages.getOrPut("$channelType/$channelId") { ArrayList() }
    return Msg((++nextId).toString(), list.size + 1, channelId, channelType, from, ts, payload).also { list += it }
  }

  @Synchronized
  fun handle(req: RecordedRequest): MockResponse {
    val session = req.headers["token"].orEmpty()
    if (session.isEmpty()) return json(401, JSONObject().put("msg", "token required"))
    val path = req.url.encodedPath
    val q = req.url
    val body = req.body?.takeIf { req.headers["Content-Type"].orEmpty().startsWith("application/json") }
      ?.utf8()?.let(::JSONObject) ?: JSONObject()
    val seg = path.removePrefix("/v1/").split('/')
    return when {
      path == "/v1/user/push_token" && req.method == "POST" -> {
        if (body.optString("token").isEmpty()) return json(400, JSONObject().put("msg", "token required"))
        pushTokens["${body.optString("device_id")}/${body.optString("bundle_id")}"] = body.put("session", session)
        json(200, JSONObject())
      }
      path == "/v1/user/push_token" && req.method == "DELETE" -> {
        pushTokens.remove("${q.queryParameter("device_id")}/${q.queryParameter("bundle_id")}")
        json(200, JSONObject())
      }
      seg.size == 3 && seg[0] == "channels" && req.method == "GET" -> {
        val extra = channels["${seg[2]}/${seg[1]}"] ?: return json(404, JSONObject().put("msg", "no such channel"))
        json(200, JSONObject().put("channel_id", seg[1]).put("channel_type", seg[2].toInt()).put("extra", extra))
      }
      path == "/v1/message/channel/sync" -> {
        // Newest `limit` messages before start_message_seq (0 = newest) and after end_message_seq.
        val start = body.optLong("start_message_seq")
        val end = body.optLong("end_message_seq")
        val all = channelMsgs(body).filter { (start == 0L || it.seq < start) && (end == 0L || it.seq > end) }
        val page = all.takeLast(body.optInt("limit", 20))
        json(200, JSONObject()
          .put("min_message_seq", page.firstOrNull()?.seq ?: 0).put("max_message_seq", page.lastOrNull()?.seq ?: 0)
          .put("more", if (page.size < all.size) 1 else 0)
          .put("messages", JSONArray(page.map(::msgJson))))
      }
      path == "/v1/message/extra/sync" -> {
        val from = body.optLong("extra_version")
        val list = channelMsgs(body).filter { it.extraVersion > from }.sortedBy { it.extraVersion }
          .take(body.optInt("limit", 100))
        json(200, JSONObject().put("list", JSONArray(list.map(::extraJson))))
      }
      path == "/v1/message/readed" -> {
        val ids = body.optJSONArray("message_ids") ?: JSONArray()
        val wanted = (0 until ids.length()).map { ids.getString(it) }.toSet()
        for (m in channelMsgs(body)) if (m.id in wanted && m.readers.add(session)) m.extraVersion = ++extraVersion
        json(200, JSONObject())
      }
      path == "/v1/file/upload_urls" -> {
        val name = "${q.queryParameter("type")}/${q.queryParameter("channel_type")}/${q.queryParameter("channel_id")}/" +
          "${++nextId}.${q.queryParameter("ext")}"
        json(200, JSONObject().put("url", "https://$HOST/v1/file/upload?path=$name").put("path", name)
          .put("thumb_url", "https://$HOST/v1/file/upload?path=thumb/$name"))
      }
      path == "/v1/file/upload" && req.method == "PUT" -> {
        val name = q.queryParameter("path").orEmpty()
        val bytes = req.body?.toByteArray() ?: ByteArray(0)
        if (name.isEmpty() || bytes.isEmpty()) return json(400, JSONObject().put("msg", "path and body required"))
        files[name] = bytes
        json(200, JSONObject().put("url", "https://$MEDIA/$name"))
      }
      else -> json(404, JSONObject().put("msg", "no such endpoint"))
    }
  }

  private fun channelMsgs(body: JSONObject): List<Msg> =
    messages["${body.optInt("channel_type")}/${body.optString("channel_id")}"].orEmpty()

  private fun msgJson(m: Msg): JSONObject = JSONObject()
    .put("message_id", m.id).put("message_seq", m.seq).put("client_msg_no", "seed${m.id}")
    .put("from_uid", m.from).put("channel_id", m.channelId).put("channel_type", m.channelType)
    .put("timestamp", m.ts).put("payload", m.payload)
    .apply { if (m.extraVersion > 0) put("message_extra", extraJson(m)) }

  private fun extraJson(m: Msg): JSONObject = JSONObject()
    .put("message_id", m.id).put("message_id_str", m.id)
    .put("readed", if (m.readers.isEmpty()) 0 else 1).put("readed_count", m.readers.size)
    .put("extra_version", m.extraVersion)

  private fun json(code: Int, o: Any): MockResponse =
    MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(o.toString()).build()
}
