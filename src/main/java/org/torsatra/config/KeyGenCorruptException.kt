package org.torsatra.config

import java.io.IOException

/** keyGen 文件存在但读取失败或内容损坏 (非整数 / 负数). [KeyGenStore.minKeyGen] 捕获后回落到 recoveryAnchor。 */
class KeyGenCorruptException(message: String) : IOException(message)
