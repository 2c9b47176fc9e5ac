package com.dalsaria.tts.mix.lib.auth

import android.content.Context
import app.tts.SynthesisStatusCallback
import auth.AuthManager
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class OfflineAuthCallbacksTest {
    private val request = Request.Builder().url("https://auth.invalid/").build()
    private val call = OkHttpClient().newCall(request)
    private fun response(body: String) = Response.Builder().request(request)
        .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body.toResponseBody()).build()

    @Test fun activationOutcomesReachListenerAndVoiceNamesAreSavedWithoutEmptyOnes() {
        val heard = mutableListOf<String>()
        val auth = AuthManager().apply {
            authListener = object : SynthesisStatusCallback {
                override fun onSuccess() { heard += "ok" }
                override fun onFailed(msg: String) { heard += msg }
            }
        }
        val activate = OfflineActivateCallback(auth)
        activate.onResponse(call, response("""{"code":20000,"data":"{\"status\":1,\"currentTime\":5}"}"""))
        activate.onResponse(call, response("""{"code":20000,"data":"{\"status\":2,\"description\":\"安装量不足\"}"}"""))
        activate.onResponse(call, response("""{"code":40001}"""))
        activate.onResponse(call, response("""{"code":20000,"data":""}"""))
        activate.onFailure(call, IOException("offline"))
        assertEquals(listOf("ok", "激活离线设备：安装量不足", "激活离线设备, result = 40001",
            "激活离线设备，注册设备时服务器返回结果为空", "激活离线设备，注册设备时出错：offline"), heard)

        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("baker_offline_tts", Context.MODE_PRIVATE)
        val voices = OfflineVoiceAuthCallback(auth, app, listOf("beiru-s5"), null)
        voices.onResponse(call, response("""{"code":20000,"data":"[{\"chPbFileName\":\"a\"},{\"chPbFileName\":\"\"},{}]"}"""))
        assertEquals("""["a"]""", prefs.getString("voice_auth_list", null))
        // Another code or a body that is not JSON leaves the saved list as it was.
        voices.onResponse(call, response("""{"code":50000,"data":"[]"}"""))
        voices.onResponse(call, response("not json"))
        assertEquals("""["a"]""", prefs.getString("voice_auth_list", null))
    }
}
