/*
 * Fetches a config document from one URL with a blocking OkHttp GET and turns each outcome into a
 * FetchResult rather than throwing. fetch sends If-None-Match when given an etag and sorts the
 * response by status. Only a 2xx response reaches readCapped, which buffers the body under
 * MAX_BODY_BYTES.
 */
package org.torsatra.config

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * ## 配置拉取器 (OkHttp GET)
 *
 * - **ETag 条件 GET**: 有 etag 时带 `If-None-Match`; 响应 `304` → `FetchResult.NotModified`。
 * - 非 2xx → `FetchFailure.HTTP_STATUS`; IO 异常 → `FetchFailure.NETWORK`。
 *
 * `fetch(etag)` 同步阻塞,调用方负责放到 IO 线程。
 */
class Fetcher(
  private val url: String,
  private val client: OkHttpClient = defaultClient(),
) {
  /** @param etag 上次响应的 ETag (或 null 表示无条件 GET) */
  fun fetch(etag: String?): FetchResult {
    val req = Request.Builder()
      .url(url)
      .get()
      .apply { if (etag != null) header("If-None-Match", etag) }
      .build()
    return try {
      // use closes the response on every branch, including the early returns inside readCapped.
      client.newCall(req).execute().use { resp ->
        when {
          // Checked before isSuccessful because 304 is not 2xx and would otherwise be reported as
          // HTTP_STATUS.
          resp.code == HTTP_NOT_MODIFIED -> FetchResult.NotModified
          !resp.isSuccessful -> FetchResult.Failed(FetchFailure.HTTP_STATUS, "HTTP ${resp.code}")
          else -> readCapped(resp)
        }
      }
    } catch (e: IOException) {
      // readCapped runs inside this try, so IOExceptions thrown while streaming the body also
      // become NETWORK failures.
      FetchResult.Failed(FetchFailure.NETWORK, "${e.javaClass.simpleName}:${e.message}")
    }
  }

  /**
   * 读 body, 限制 [MAX_BODY_BYTES] 上限防 OOM。先看 `Content-Length`,
   * 太大直接拒;未提供时流式读到上限即断。
   */
  private fun readCapped(resp: Response): FetchResult {
    val body = resp.body ?: return FetchResult.Failed(FetchFailure.NETWORK, "")
    // OkHttp reports -1 for an unknown length, which passes this check and leaves the streaming
    // cap to apply.
    val declared = body.contentLength()
    if (declared > MAX_BODY_BYTES) {
      return FetchResult.Failed(FetchFailure.TOO_LARGE, "Content-Length=$declared")
    }
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8 * 1024)
    body.byteStream().use { ins ->
      while (true) {
        val n = ins.read(buf)
        if (n < 0) break
        // The cap is 65536 bytes: exactly 65536 is accepted, and one more byte fails.
        if (out.size() + n > MAX_BODY_BYTES) {
          return FetchResult.Failed(FetchFailure.TOO_LARGE, "流式读到上限即断")
        }
        out.write(buf, 0, n)
      }
    }
    // The ETag is null when the header is absent.
    return FetchResult.Body(out.toByteArray(), resp.header("ETag"))
  }

  companion object {
    /** 体积上限 64KB, OOM 防护. */
    const val MAX_BODY_BYTES: Int = 64 * 1024

    const val CONNECT_TIMEOUT_S: Long = 10
    const val READ_TIMEOUT_S: Long = 15
    const val CALL_TIMEOUT_S: Long = 30

    private const val HTTP_NOT_MODIFIED = 304

    fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
      .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
      .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
      .callTimeout(CALL_TIMEOUT_S, TimeUnit.SECONDS)
      .build()
  }
}
