package com.dalsaria.tts.mix.lib.auth

import app.tts.SynthesisStatusCallback
import com.dalsaria.tts.base.component.GsonConverter
import com.dalsaria.tts.base.component.bean.Token
import com.dalsaria.tts.mix.lib.OnlineTokenStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenResultHandlerTest {
    @Test fun failuresRetryUntilCountIsSpentAndSuccessResetsIt() {
        val heard = mutableListOf<String>()
        AuthorizationOnLine.listener = object : SynthesisStatusCallback {
            override fun onSuccess() { heard += "ok" }
            override fun onFailed(msg: String) { heard += msg }
        }
        val h = TokenResultHandler()
        h.onSuccess(GsonConverter.fromJson("""{"access_token":"tk"}""", Token::class.java))
        assertEquals("tk", OnlineTokenStore.accessToken)
        assertEquals(2, AuthorizationOnLine.retryCount)
        // Two failures retry (each retry reports the offline-only refusal), the third reaches the listener.
        h.onFailure(Exception("timeout"))
        h.onSuccess(null)
        assertEquals(0, AuthorizationOnLine.retryCount)
        h.onFailure(Exception("timeout"))
        h.onSuccess(GsonConverter.fromJson("{}", Token::class.java))
        val refused = "This package supports local offline synthesis only."
        assertEquals(listOf("ok", refused, refused, "timeout", "在线请求token失败"), heard)
    }
}
