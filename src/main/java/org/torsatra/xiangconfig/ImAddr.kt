package org.torsatra.xiangconfig

/**
 * IM 直连地址(出厂表里一只)。
 *
 * scheme 取 tcp / tls / wss。`ip` 非 null 时为该 host 的 IP 字面量(IPv6 不带方括号);
 * wss 恒只用 `host`。
 */
data class ImAddr(val host: String, val port: Int, val scheme: String = "tcp", val ip: String? = null)
