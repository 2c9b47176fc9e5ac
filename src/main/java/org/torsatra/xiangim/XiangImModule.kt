/*
 * Exposes the XiangIm Expo module, which forwards JS calls to a XiangImCore and relays core events
 * back as "message", "connection" and "conversation" events. On create it gets the core for the
 * application context and registers the emitter callback, and on destroy it unregisters that
 * callback.
 */
package org.torsatra.xiangim

import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class XiangImModule : Module() {
  private lateinit var core: XiangImCore
  /**
   * The callback is stored once, so attach, connect, disconnect and detach all receive the same
   * object.
   */
  private val events: (String, Bundle) -> Unit = this::emit

  override fun definition() = ModuleDefinition {
    Name("XiangIm")
    Events("message", "connection", "conversation")

    OnCreate {
      // The non-null assertion throws if no React context exists when the module is created.
      core = XiangImCore.forApp(appContext.reactContext!!.applicationContext)
      core.attachModule(events)
    }

    OnDestroy {
      core.detachModule(events)
    }

    AsyncFunction("conversations") {
      core.conversations()
    }

    AsyncFunction("connect") { uid: String, imToken: String, tsddToken: String ->
      core.connect(uid, imToken, tsddToken, events)
    }

    Function("getConnectionState") {
      core.connectionState()
    }

    AsyncFunction("disconnect") {
      core.disconnect(events)
    }

    // toByte wraps values outside -128..127, so a type of 200 reaches the core as -56.
    AsyncFunction("sendText") { conversationId: String, type: Int, text: String ->
      mapOf("clientSeq" to core.sendText(conversationId, type.toByte(), text))
    }

    AsyncFunction("sendImage") { conversationId: String, type: Int, url: String ->
      mapOf("clientSeq" to core.sendImage(conversationId, type.toByte(), url))
    }

    // JS numbers arrive as Double, and toLong truncates them, so 12.9 becomes 12.
    AsyncFunction("history") { conversationId: String, type: Int, limit: Int, beforeSeq: Double ->
      core.history(conversationId, type.toByte(), limit, beforeSeq.toLong())
    }

    AsyncFunction("customerCode") { code: String ->
      core.customerCode(code)
    }

    AsyncFunction("markRead") { conversationId: String, type: Int, messageIds: List<String> ->
      core.markRead(conversationId, type.toByte(), messageIds)
    }
  }

  /** Forwards an event from the core to the JS side. */
  internal fun emit(name: String, body: Bundle) {
    sendEvent(name, body)
  }
}
