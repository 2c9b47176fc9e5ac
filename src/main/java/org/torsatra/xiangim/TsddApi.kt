package org.torsatra.xiangim

import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** TSDD 业务接口(api 主机):JSON 进出,带会话 token 头;任何失败(网络/非 2xx/非 JSON)返 null。阻塞。 */
internal object TsddApi {
    private const val BASE = "https://api-test.xiang.example/v1/"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun getJson(http: OkHttpClient, token: String, path: String): JSONObject? =
        call(http, Request.Builder().url(BASE + path).header("token", token).build())

    fun postJson(http: OkHttpClient, token: String, path: String, body: JSONObject): JSONObject? =
        call(http, Request.Builder().url(BASE + path).header("token", token)
            .post(body.toString().toRequestBody(JSON)).build())

    /** 上传槽:(原图上传地址, 对象路径, 缩略图上传地址);缩略槽可能为空。 */
    fun uploadUrls(
        http: OkHttpClient, token: String, type: String, ext: String, channelId: String, channelType: Byte,
    ): Triple<String, String, String?>? {
        val url = (BASE + "file/upload_urls").toHttpUrl().newBuilder()
            .addQueryParameter("type", type).addQueryParameter("ext", ext)
            .addQueryParameter("channel_id", channelId).addQueryParameter("channel_type", channelType.toString())
            .build()
        val o = call(http, Request.Builder().url(url).header("token", token).build()) ?: return null
        val up = o.optString("url").takeUnless { it.isEmpty() } ?: return null
        return Triple(up, o.optString("path"), o.optString("thumb_url"))
    }

    /** PUT 文件到上传地址,返回文件的访问 URL。 */
    fun uploadFile(http: OkHttpClient, token: String, url: String, file: File): String? =
        call(http, Request.Builder().url(url).header("token", token)
            .put(file.asRequestBody("image/jpeg".toMediaType())).build())
            ?.optString("url")?.takeUnless { it.isEmpty() }

    private fun call(http: OkHttpClient, req: Request): JSONObject? = try {
        http.newCall(req).execute().use { if (it.isSuccessful) JSONObject(it.body.string()) else null }
    } catch (e: Exception) {
        null
    }
}
