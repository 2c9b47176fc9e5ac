/*
 * Sends every OkHttp request for a known apex host to the currently selected apex, and feeds the
 * outcome back to Apexes, which drives failover. Each call first lets Apexes return to the primary
 * once the probe interval has passed, then rewrites the URL, then proceeds.
 */
package org.torsatra.edgesign

import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 把每个请求的 host 重写到当前可用的 apex。
 *
 * HTTP 应答（哪怕 4xx/5xx）= 成功；仅 [IOException] 计入 [Apexes.reportFailure]，
 * 且一律再抛出，拦截器不吞异常。
 */
class ApexInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        Apexes.maybeProbePrimary()
        val original = chain.request()
        // Hosts outside every known apex pass through untouched and report nothing.
        if (Apexes.labelOf(original.url.host) == null) return chain.proceed(original)

        val apex = Apexes.current()
        val target = Apexes.rewriteTo(original.url, apex)
        val request = if (target === original.url) {
            original
        } else {
            original.newBuilder().url(target).build()
        }
        if (request !== original) {
            debug("apex=$apex idx=${Apexes.list().indexOf(apex)} host=${target.host}")
        }
        try {
            val response = chain.proceed(request)
            // Any HTTP response, including 4xx or 5xx, clears this apex's failure history.
            Apexes.reportSuccess(apex)
            return response
        } catch (e: IOException) {
            Apexes.reportFailure(apex)
            throw e
        }
    }

    private fun debug(msg: String) {
        runCatching { Log.d("torsatra-net", msg) }
    }
}
