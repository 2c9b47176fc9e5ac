package org.torsatra.xiangconfig

// IP 字面量粗校验:点分 IPv4(每段 1-3 位数字)或 IPv6 形(仅 hex 与冒号),不逐段校验数值范围。
private val IP_LITERAL = Regex(
  """^(\d{1,3}(\.\d{1,3}){3}|[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7})$"""
)

/**
 * 出厂表:编进二进制的 IM 地址列表,解析失败则为空表。
 */
val BAKED_IM_ADDRS: List<ImAddr> =
  parseImAddrs(
    "tls://im.chat.example@203.0.113.30:443,tls://im.chat.example@203.0.113.10:443,tls://im-hk.chat.example@203.0.113.40:443,tls://im-hk.chat.example@203.0.113.20:443,tls://im.chat.example@203.0.113.10:7789,wss://imws.chat.example:443,wss://imws.relay.example:443",
    emptyList()
  )

/**
 * ImAddr → SDK host 串:tls 为 `tls://host` 加可选 `@ip`(IPv6 加方括号);
 * wss 恒只用 host;其余取 ip,无 ip 则取 host。
 */
fun sdkHost(a: ImAddr): String = when (a.scheme) {
  "tls" -> "tls://${a.host}${a.ip?.let { if (it.contains(':')) "@[$it]" else "@$it" } ?: ""}"
  "wss" -> "wss://${a.host}"
  else -> a.ip ?: a.host
}

/**
 * 纯解析:逗号分隔,每项格式 `[scheme://]host[@ip]:port` → List<ImAddr>。
 * 全空或任一项非法(未知 scheme、端口缺失/越界、ip 非 IP 字面量、wss 带 ip)时返回 [fallback]。
 */
fun parseImAddrs(raw: String, fallback: List<ImAddr>): List<ImAddr> {
  // Blank items are dropped, so an empty string or one with only commas yields fallback.
  val parts = raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
  if (parts.isEmpty()) return fallback
  // fail-closed: 任一条目坏则整表弃 → 调用方降级全 fallback,不混部分好坏。
  val out = ArrayList<ImAddr>(parts.size)
  for (part in parts) {
    // 拆 scheme://:缺省 tcp;合法集 {tcp,tls,wss};未知 scheme 弃整表。
    var url = part; var scheme = "tcp"
    val sep = url.indexOf("://")
    if (sep > 0) {
      scheme = url.substring(0, sep).lowercase()
      if (scheme !in setOf("tcp", "tls", "wss")) return fallback  // 未知 scheme:弃整表降级 fallback
      url = url.substring(sep + 3)
    }
    val colon = url.lastIndexOf(':')  // IPv6 内含 ':'(端口是末一冒号)
    // Zero means an empty host; -1 means there is no port.
    if (colon <= 0) return fallback
    val port = url.substring(colon + 1).toIntOrNull()
    if (port == null || port !in 1..65535) return fallback
    var hostPart = url.substring(0, colon)
    // `host@ip` 拆:'@' 之后为 ip。
    val at = hostPart.indexOf('@')
    val ip: String? = if (at > 0) {
      val v = hostPart.substring(at + 1); hostPart = hostPart.substring(0, at); v
    } else null
    // 剥 IPv6 字面方括号。
    var bareIp: String? = null
    // Brackets come off only when both are present; the bare form is stored and sdkHost adds them
    // back.
    if (ip != null && ip.startsWith("[") && ip.endsWith("]")) { bareIp = ip.substring(1, ip.length - 1) } else { bareIp = ip }
    // ip 形非 IP 字面量 → 弃整表 fallback。
    if (bareIp != null && !IP_LITERAL.matches(bareIp)) return fallback
    if (scheme == "wss" && ip != null) return fallback  // wss 不接受 host@ip,误置即弃整表
    // Host is lowercased; ip is kept as written.
    out.add(ImAddr(hostPart.lowercase(), port, scheme, bareIp))
  }
  return out
}
