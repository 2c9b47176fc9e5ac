package org.torsatra.config

import java.io.File
import java.io.IOException

/**
 * keyGen 单调水位存储.
 *
 * 持久化 `max_signing_keyGen` 单调上升整数, 跨重启保留.
 *
 * 文件格式: 单行整数字符串 (UTF-8). 文件不存在 → 等价于 0.
 * 文件损坏 (读失败 / 非整数 / 负数) → read() 抛 [KeyGenCorruptException], 以免把
 * 防回滚水位静默重置为 0 (恢复语义见 [minKeyGen] / [raise]).
 */
class KeyGenStore(
  /** 持久化文件路径. */
  private val file: File,
  /** 文件损坏时回落的恢复锚点水位. */
  private val recoveryAnchor: Int,
) {

  /**
   * 读取当前 max_signing_keyGen.
   *
   * @return 文件存在且合法 → 持久值; 文件不存在 → 0.
   * @throws KeyGenCorruptException 文件存在但读失败 / 非整数 / 负数 (损坏).
   *   **绝不**静默返回 0 覆盖真实水位 (那等于悄悄关闭回滚防护).
   */
  @Throws(KeyGenCorruptException::class)
  fun read(): Int {
    if (!file.exists()) return 0
    val raw = try {
      file.readText()
    } catch (e: IOException) {
      throw KeyGenCorruptException("$file(${e.message})") // 读失败也按损坏水位处理
    }
    val value = raw.trim().toIntOrNull()
      ?: throw KeyGenCorruptException(
        "keyGen 文件内容不是整数:「${raw.take(32)}",
      )
    if (value < 0) throw KeyGenCorruptException("keyGen 为负:$value")
    return value
  }

  /**
   * 最小签名 keyGen 水位.
   *
   * 文件不存在 → 0; 文件合法 → 持久值;
   * 文件**损坏**([KeyGenCorruptException]) → 安全回落 [recoveryAnchor] (而非 0).
   */
  fun minKeyGen(): Int = try {
    read()
  } catch (e: KeyGenCorruptException) {
    recoveryAnchor // 损坏文件安全回落锚点水位
  }

  /**
   * 把 max_signing_keyGen 提升到 [to]. 不允许回拉 (keyGen 单调).
   *
   * 行为:
   * - `to < 0` → IllegalArgumentException
   * - 文件不存在 → 当前水位视为 0
   * - `to ≤ currentMax` → 无操作
   * - 文件损坏 → 按 recoveryAnchor 重建, 写入 `max(to, recoveryAnchor)`
   * - `to > currentMax` → 写入新值 (可抛 IOException)
   */
  @Throws(IOException::class)
  fun raise(to: Int) {
    require(to >= 0) { "$to" }
    val current = try {
      read()
    } catch (e: KeyGenCorruptException) {
      // 损坏 → 按锚点水位重建; 目标值不低于该锚点.
      val rebuilt = maxOf(to, recoveryAnchor)
      AtomicFile.write(file, rebuilt.toString().toByteArray(Charsets.UTF_8))
      return
    }
    // 文件不存在 → read() 为 0; 文件存在 → current = 真实持久水位.
    if (to <= current) return
    // to > current → 推 max
    AtomicFile.write(file, to.toString().toByteArray(Charsets.UTF_8))
  }
}
