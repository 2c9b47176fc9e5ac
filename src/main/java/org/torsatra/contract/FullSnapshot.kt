/*
 * Bundles module flags and a home grid with optional sections; only modules and homeGrid lack
 * defaults, so every caller must supply those two.
 */
package org.torsatra.contract

data class FullSnapshot(
    val modules: ModuleFlags,
    val homeGrid: List<GridItem>,
    val banners: List<BannerItem> = emptyList(),
    val endpoints: EndpointList? = null,
    val imTuning: ImTuningSection? = null,
    val upgrade: UpgradeSection? = null,
    val announcement: Announcement? = null,
    val locate: LocateTuning? = null,
    val navEtaKph: Int? = null,
    val tilesVersion: String? = null,
    val smsRegions: List<SmsRegion>? = null,
)
