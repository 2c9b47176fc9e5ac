package org.torsatra.config

/**
 * Banner 图片地址接入判定。
 */
fun interface BannerImagePolicy {
    /** 判定 [url] 是否允许作为 Banner 图片接入。 */
    fun accepts(url: String): Boolean
}
