package com.dalsaria.tts.offline

import com.dalsaria.tts.base.component.bean.BakerError
import com.dalsaria.tts.base.component.bean.TextInterval
import com.dalsaria.tts.base.component.callback.SynthesizerCallback
import com.dalsaria.tts.offline.callback.SynthesizerOfflineInitCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SynthesisOfflineEngineTest {
    @Test fun withoutVoiceFilesOrNativeEngineInitAndSynthesisReportErrors() {
        val app = RuntimeEnvironment.getApplication()
        val engine = SynthesisOfflineEngine.getInstance()
        val codes = LinkedBlockingQueue<String>()
        val init = object : SynthesizerOfflineInitCallback {
            override fun initEngineSuccess() { codes += "ok" }
            override fun onTaskFailed(error: BakerError) { codes += error.code }
        }
        engine.initEngine(app, null, arrayOf("back"), null, init)
        assertEquals("23180012", codes.poll(2, TimeUnit.SECONDS))
        engine.initEngine(app, arrayOf(app.filesDir.path + "/none"), arrayOf("back"), null, init)
        assertEquals("23180022", codes.poll(2, TimeUnit.SECONDS))
        assertFalse(engine.getInitStatus())
        val synth = object : SynthesizerCallback {
            override fun onSynthesisStarted() { codes += "started" }
            override fun onPrepared() {}
            override fun onBinaryReceived(d: ByteArray?, s: String?, i: String?, f: Boolean, t: ArrayList<TextInterval>?) {}
            override fun onSynthesisCompleted() { codes += "done" }
            override fun onTaskFailed(error: BakerError) { codes += error.code }
        }
        // No text yet, then text but an engine that never initialised; setters check init too.
        engine.startSynthesizer(synth)
        engine.setText("  ")
        engine.startSynthesizer(synth)
        engine.setText("您有新订单")
        engine.startSynthesizer(synth)
        engine.setSpeed(5)
        assertEquals(listOf("23180010", "23180010", "23180013", "23180013"), codes.toList())
        // Unknown voices keep the default rate and support no language.
        assertEquals(16000, engine.getSimpleRate("beiru-s5"))
        assertFalse(engine.isSupportLanguage(5, "beiru-s5"))
    }
}
