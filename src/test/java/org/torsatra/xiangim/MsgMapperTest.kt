package org.torsatra.xiangim

import com.lorvevan.wukongim.entity.WKMsg
import com.lorvevan.wukongim.entity.WKMsgExtra
import com.lorvevan.wukongim.entity.WKUIConversationMsg
import com.lorvevan.wukongim.msgmodel.WKImageContent
import com.lorvevan.wukongim.msgmodel.WKTextContent
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MsgMapperTest {
    private val card = """{"title":"新订单","store":"湘味","fields":[{"label":"单号","value":"A1"},{"label":"时间","ts":60}]}"""

    private fun msg(type: Int, body: Any? = null, content: String? = null, status: Int = 1) = WKMsg().apply {
        this.type = type; this.status = status; this.content = content; fromUID = "u1"
        baseContentMsgModel = body as? com.lorvevan.wukongim.msgmodel.WKMessageContent
    }

    @Test
    fun msgFieldsByContentAndStatus() {
        val text = msgFields(msg(1, WKTextContent("hi"), status = 0), "u1")
        assertEquals(listOf("text", "hi", "sending", true), listOf(text["type"], text["text"], text["status"], text["isMine"]))
        assertFalse("failCode" in text)
        val failed = msgFields(msg(1, WKTextContent("hi"), status = 13), "u2")
        assertEquals(listOf("failed", 13, false), listOf(failed["status"], failed["failCode"], failed["isMine"]))
        assertEquals(true, isMutedCode(13))

        val img = msgFields(msg(2, WKImageContent(null).apply { url = "https://media.primary.example/a.jpg"; width = 3 }), "u1")
        assertEquals("https://media.primary.example/thumb/a.jpg", img["thumbUrl"])
        assertEquals(3, img["width"])

        // 卡片:编辑过的优先;解不动则回退提示文本但 payload 照带
        val edited = msg(ORDER_CARD, content = "{}").apply { remoteExtra = WKMsgExtra().apply { contentEdit = card; readedCount = 2 } }
        val f = msgFields(edited, "u1")
        assertEquals(orderCardText(card), f["text"])
        assertEquals(listOf(card, 2), listOf(f["payload"], f["readedCount"]))
        val broken = msgFields(msg(ORDER_CARD, content = "nope"), "u1")
        assertEquals(listOf("[暂不支持的消息]", "nope"), listOf(broken["text"], broken["payload"]))
        assertEquals("[贴纸]", msgFields(msg(3), "u1")["text"])
        val phrase = msgFields(msg(ORDER_PHRASE, content = "p"), "u1")
        assertEquals(listOf("[暂不支持的消息]", "p"), listOf(phrase["text"], phrase["payload"]))
        assertEquals(1.0, msgToBundle(msg(1, WKTextContent("x")).apply { clientSeq = 1 }, "u1").getDouble("clientSeq"), 0.0)
    }

    @Test
    fun convFieldsLastTextRules() {
        val c = WKUIConversationMsg().apply { channelID = "g"; channelType = 2; lastMsgSeq = 7 }
        assertEquals("hi", convFields(c, msg(1, WKTextContent("hi")))["lastText"])
        assertEquals(orderCardText(card), convFields(c, msg(ORDER_CARD, content = card))["lastText"])
        assertEquals("[贴纸]", convFields(c, msg(3))["lastText"])
        val phrase = convFields(c, msg(ORDER_PHRASE, content = "p"))
        assertEquals(listOf("", "p"), listOf(phrase["lastText"], phrase["lastPayload"]))
        val none = convFields(c, null)
        assertEquals(listOf("", 0, "", 2, 7L), listOf(none["lastText"], none["lastContentType"], none["lastFromUid"], none["channelType"], none["lastSeq"]))
        assertEquals(2, convToBundle(c, null).getInt("channelType"))
    }

    @Test
    fun thumbOfAndOrderCardText() {
        assertEquals("https://social.primary.example/thumb/x/y.jpg", thumbOf("https://social.primary.example/x/y.jpg"))
        assertEquals("https://fav.primary.example/thumb/y.jpg", thumbOf("https://fav.primary.example/thumb/y.jpg"))
        for (same in listOf("https://api-test.primary.example/y.jpg", "https://other.example/y.jpg", "https://media.primary.example", "y.jpg"))
            assertEquals(same, thumbOf(same))

        val utc = TimeZone.getTimeZone("UTC")
        assertEquals("新订单 · 湘味\n单号：A1\n时间：1970年01月01日 00:01", orderCardText(card, utc))
        assertEquals("湘味", orderCardText("""{"store":"湘味","fields":[1]}""", utc))
        assertNull(orderCardText("""{"fields":[{"label":"a","value":"b"}]}"""))
        assertNull(orderCardText("[1]"))
        assertNull(orderCardText(null))
        assertEquals(listOf("sent", "sending", "failed"), listOf(1, 0, 2).map(::sendStatusOf))
    }
}
