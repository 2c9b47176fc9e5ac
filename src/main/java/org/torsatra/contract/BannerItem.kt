package org.torsatra.contract

/**
 * 轮播项。
 */
data class BannerItem(
    val id: String,
    val imageUrl: String,
    val route: String,
)
