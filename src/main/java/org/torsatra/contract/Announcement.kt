package org.torsatra.contract

/**
 * 公告条。标题与正文各有中英文两份,均可为空。
 */
data class Announcement(
    val id: String,
    val level: String,
    val titleZh: String?,
    val titleEn: String?,
    val bodyZh: String?,
    val bodyEn: String?,
    val route: String?,
    val start: Long,
    val end: Long,
    val dismissible: Boolean,
)
