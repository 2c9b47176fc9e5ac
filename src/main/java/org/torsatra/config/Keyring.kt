package org.torsatra.config

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * 公钥环.
 *
 * **每条 entry**三段 colon-separated:
 * - `kid` = 密钥 id (非空)
 * - `generation` = 整数 ≥ 1
 * - `spkiBase64` = base64 编码的 X.509 SPKI DER
 *
 * 多 entry 用 `\n` 或 `;` 分隔 (空串合法 = 空环).
 *
 * **失败模式**:
 * - 公钥解析失败 → `IllegalArgumentException`
 * - 至少一条 entry 缺字段/类型错 → `IllegalArgumentException`
 * - kid 重复 → `IllegalArgumentException`
 * - `kid` 空白 → `IllegalArgumentException`
 * - generation < 1 → `IllegalArgumentException`
 */
class Keyring(private val entries: Map<String, KeyEntry>) {

  /** max generation 跨所有 entry. 空环 → 0. */
  val maxGeneration: Int = entries.values.maxOfOrNull { it.generation } ?: 0

  val size: Int get() = entries.size
  val isEmpty: Boolean get() = entries.isEmpty()

  /** 按 kid 查公钥; miss → null. */
  fun entry(kid: String): KeyEntry? = entries[kid]

  companion object {
    /**
     * 解析. 任何坏格式 → IllegalArgumentException; 空串 → 空 Keyring.
     */
    fun parse(encoded: String): Keyring {
      val body = encoded.trim()
      if (body.isEmpty()) return Keyring(emptyMap())
      val seen = LinkedHashMap<String, KeyEntry>()
      for (line in body.split('\n', ';')) {
        if (line.isBlank()) continue
        val parts = line.split(':')
        require(parts.size == 3) {
          "keyring 条目应为 kid:generation:spkiBase64,实得「$line"
        }
        val (kid, genRaw, spkiB64) = parts
        require(kid.isNotBlank()) { line }
        val gen = genRaw.toIntOrNull()
          ?: throw IllegalArgumentException("keyring generation 不是整数:「$line")
        require(gen >= 1) { "keyring generation 必须 ≥1:「$line" }
        val pub: PublicKey = try {
          KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64Std.decode(spkiB64)),
          )
        } catch (e: GeneralSecurityException) {
          throw IllegalArgumentException(kid, e)
        }
        require(seen.put(kid, KeyEntry(kid, pub, gen)) == null) {
          "keyring kid 重复:$kid"
        }
      }
      return Keyring(seen)
    }
  }
}
