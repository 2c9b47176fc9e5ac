package org.torsatra.contract

/** 短信区域规则。 */
data class SmsRegion(
    val id: String,
    val zone: String,
    val carrier: String,
    val labelZh: String?,
    val labelEn: String?,
    val minLen: Int,
    val maxLen: Int,
    val stripZero: Boolean,
    val cnStrict: Boolean,
)
