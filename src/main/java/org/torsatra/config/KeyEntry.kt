package org.torsatra.config

import java.security.PublicKey

/** 客户端持有的公钥 entry (解析后). */
class KeyEntry(val kid: String, val key: PublicKey, val generation: Int)
