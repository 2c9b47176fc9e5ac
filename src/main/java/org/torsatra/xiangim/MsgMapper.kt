/*
 * Flattens WKMsg and WKUIConversationMsg into string-keyed maps of primitive values, then copies
 * those into Bundles, throwing on any type the wrapper has no branch for. Message content splits
 * by model: text and image keep their fields, and every other type becomes display text.
 * Subscription cards (3001) are rendered from their JSON, and phrases (3007) also carry their raw
 * payload. Helpers pick the card string, derive thumbnail URLs from host labels and turn send
 * status codes into words.
 */
package org.torsatra.xiangim

import android.os.Bundle
import com.lorvevan.wukongim.entity.WKMsg
import com.lorvevan.wukongim.entity.WKUIConversationMsg
import com.lorvevan.wukongim.msgmodel.WKImageContent
import com.lorvevan.wukongim.msgmodel.WKTextContent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.torsatra.edgesign.Apexes
import org.json.JSONObject

/**
 * 自定义消息的 contentType:订阅卡片(3001)/ 短语(3007)。
 */
internal const val ORDER_CARD = 3001
internal const val ORDER_PHRASE = 3007

/**
 * 一条 [WKMsg] -> 约定里列的那几个扁平字段[Bundle]。纯搬运,不译码。[myUid] 是
 * 当前用户,用来填 isMine。[msgFields] 按值的类型分流逐个 put 进空包 —— 所以
 * **超出 Bundle 能放的类型一律抛错**(不静默丢字段)。
 */
fun msgToBundle(m: WKMsg, myUid: String): Bundle = Bundle().also { b ->
    for ((k, v) in msgFields(m, myUid)) {
        // Boolean and Double branches exist because msgFields emits isMine and the Double-widened
        // seq and timestamp values. Any new field type needs a branch here or it throws.
        when (v) {
            is String -> b.putString(k, v)
            is Boolean -> b.putBoolean(k, v)
            is Int -> b.putInt(k, v)
            is Long -> b.putLong(k, v)
            is Double -> b.putDouble(k, v)
            else -> throw IllegalArgumentException("msgFields 出了 Bundle 放不下的类型:$k=$v")
        }
    }
}

/**
 * 一条 [WKMsg] -> 那几个扁平字段,用与平台无关的 [Map] 表示 —— **[msgToBundle]
 * 的全部逻辑在这里,Bundle 只是它之上一层的包装**。纯搬运,不译码。
 */
fun msgFields(m: WKMsg, myUid: String): Map<String, Any> {
    val f = LinkedHashMap<String, Any>()
    // 通用标识 / 状态
    f["messageId"] = m.messageID ?: ""
    // clientSeq and timestamp are widened to Double, so consumers read them as doubles, not longs.
    f["clientSeq"] = m.clientSeq.toDouble()
    f["messageSeq"] = m.messageSeq
    f["orderSeq"] = m.orderSeq
    f["channelId"] = m.channelID ?: ""
    f["fromUid"] = m.fromUID ?: ""
    f["isMine"] = (m.fromUID == myUid)
    f["timestamp"] = m.timestamp.toDouble()
    f["status"] = sendStatusOf(m.status)
    // 1 = 已发送,0 = 发送中;其余状态码原样带出
    if (m.status != 1 && m.status != 0) {
        f["failCode"] = m.status
    }
    // A missing remoteExtra yields 0 rather than omitting the key.
    f["readedCount"] = m.remoteExtra?.readedCount ?: 0
    // 保底把官方 contentType 带上 —— 扩展类型(订阅卡片 ORDER_CARD / 短语 ORDER_PHRASE)
    // 靠它认。
    f["contentType"] = m.type

    when (val model = m.baseContentMsgModel) {
        is WKTextContent -> { f["type"] = "text"; f["text"] = model.content ?: "" }
        is WKImageContent -> {
            f["type"] = "image"
            f["url"] = model.url ?: ""
            // 缩略图地址由原图 URL 推出(见 thumbOf)。
            f["thumbUrl"] = thumbOf(model.url ?: "")
            f["width"] = model.width
            f["height"] = model.height
        }
        else -> {
            // 非文本/图片:订阅卡片(ORDER_CARD=3001)渲染成文本;贴纸(3)给占位;其余给提示。
            // 订阅卡片与短语(ORDER_PHRASE=3007)另带原始 payload,业务层按 contentType 特判。
            f["type"] = "text"
            // cardRaw prefers a non-blank contentEdit, so an edited card renders from the edited
            // JSON. If orderCardText returns null, the text falls back to the unsupported
            // placeholder, since type 3001 is not 3.
            val cardText = if (m.type == ORDER_CARD) orderCardText(cardRaw(m)) else null
            f["text"] = cardText ?: if (m.type == 3) "[贴纸]" else "[暂不支持的消息]"
            // The phrase payload always comes from content and ignores contentEdit, unlike the
            // card payload below.
            if (m.type == ORDER_PHRASE) f["payload"] = m.content ?: ""
            if (m.type == ORDER_CARD) f["payload"] = cardRaw(m) ?: ""
        }
    }
    return f
}

/**
 * WKUIConversationMsg -> 约定里列的那几个扁平字段[Bundle]。纯搬运;lastText 退化规则
 * 在 [convFields]。[last] 由调用方取最新一条解析好传入。同 [msgToBundle],不支持
 * 的 Bundle 类型一律抛错。
 */
fun convToBundle(c: WKUIConversationMsg, last: WKMsg?): Bundle = Bundle().also { b ->
    for ((k, v) in convFields(c, last)) {
        // Only String, Int and Long are handled here; a Boolean or Double added to convFields
        // throws.
        when (v) {
            is String -> b.putString(k, v)
            is Int -> b.putInt(k, v)
            is Long -> b.putLong(k, v)
            else -> throw IllegalArgumentException("convFields 出了 Bundle 放不下的类型:$k=$v")
        }
    }
}

/**
 * WKUIConversationMsg -> 那几个扁平字段,平台无关的 [Map];[convToBundle] 是它之上
 * 的 Bundle 包装。纯搬运,不译码,不查库;lastText 退化规则在这里。
 */
fun convFields(c: WKUIConversationMsg, last: WKMsg?): Map<String, Any> = buildMap {
    put("channelId", c.channelID ?: "")
    put("channelType", c.channelType.toInt())
    put("lastTimestamp", c.lastMsgTimestamp)
    put("lastSeq", c.lastMsgSeq)
    put("lastContentType", last?.type ?: 0)
    put("lastFromUid", last?.fromUID ?: "")
    // 文本取正文;订阅卡片取渲染文本;贴纸给占位;其余为空
    val text = (last?.baseContentMsgModel as? WKTextContent)?.content
        ?: orderCardText(if (last != null && last.type == ORDER_CARD) cardRaw(last) else null)
        ?: if (last?.type == 3) "[贴纸]" else ""
    put("lastText", text)
    // 短语 payload:与 msgFields 一致保底带上
    if (last != null && last.type == ORDER_PHRASE) put("lastPayload", last.content ?: "")
}

/** 发送状态 int -> 字符串(0 = 发送中,1 = 已发送)。其余按 failed,失败原因用 failCode。 */
fun sendStatusOf(status: Int): String = when (status) {
    // Any code other than 0 or 1 maps to "failed", including 13, the muted code.
    1 -> "sent"
    0 -> "sending"
    else -> "failed"
}

/**
 * 原图 URL -> 缩略图 URL:host 标签(Apexes.labelOf)是 media / social / fav 的,
 * 在路径前插一段 `/thumb`;已是缩略路径或其他 host 原样返回。
 */
fun thumbOf(url: String): String {
    val schemeEnd = url.indexOf("://")
    if (schemeEnd < 0) return url
    val hostStart = schemeEnd + 3              // host 起点(协议之后)
    val pathStart = url.indexOf('/', hostStart)
    // A URL with no slash after the host has no path to prefix and is returned unchanged. The host
    // substring includes any port and is passed to labelOf as it stands.
    if (pathStart < 0) return url
    if (Apexes.labelOf(url.substring(hostStart, pathStart)) !in setOf("media", "social", "fav")) return url
    // The check starts at the path offset, so "/thumb" elsewhere in the URL does not count.
    if (url.startsWith("/thumb/", pathStart)) return url  // 已是缩略路径,别套。
    return url.substring(0, pathStart) + "/thumb" + url.substring(pathStart)
}

/**
 * 取订阅卡片的原始字符串:非空白的 contentEdit 优先,否则用原 content。
 * 两者都没有时返 null。
 */
internal fun cardRaw(m: WKMsg): String? {
    // A blank contentEdit is skipped; the result can still be null when content is null.
    m.remoteExtra?.contentEdit?.takeIf { it.isNotBlank() }?.let { return it }
    return m.content
}

/**
 * 订阅卡片渲染成文本:首行"标题 · 店名",其后每个 field 一行
 * (ts > 0 按 [tz] 格式化时间,否则取 value)。
 * 返 null = 解不动或标题店名都空,该回退原文。
 */
internal fun orderCardText(raw: String?, tz: TimeZone = TimeZone.getDefault()): String? {
    // Both a null raw and text that is not a JSON object return null, so callers fall back to
    // their placeholder.
    val j = try { JSONObject(raw ?: return null) } catch (_: Exception) { return null }
    // optString returns an empty string for missing keys, so a card with neither title nor store
    // yields null.
    val header = listOf(j.optString("title"), j.optString("store"))
        .filter { it.isNotEmpty() }.joinToString(" · ")
    if (header.isEmpty()) return null
    val fmt = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.ROOT).apply { timeZone = tz }
    val lines = mutableListOf(header)
    j.optJSONArray("fields")?.let { a ->
        for (i in 0 until a.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole card.
            val f = a.optJSONObject(i) ?: continue
            // ts is in seconds and is multiplied by 1000 for Date. A missing or non-positive ts
            // shows value instead; for example, ts 60 formats the instant 60000 ms after the epoch
            // in tz.
            val ts = f.optLong("ts")
            // Each line is the label, a full-width colon, then the formatted time or the value; a
            // missing label leaves the line starting with the colon.
            lines += f.optString("label") +
                "：" + if (ts > 0) fmt.format(Date(ts * 1000)) else f.optString("value")
        }
    }
    return lines.joinToString("\n")
}

/** 发送状态 13 = 被禁言。 */
internal fun isMutedCode(status: Int): Boolean = status == 13
