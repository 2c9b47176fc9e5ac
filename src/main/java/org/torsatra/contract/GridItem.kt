/*
 * Describes one home-grid entry by id, title and route; titleEn may be null.
 */
package org.torsatra.contract

data class GridItem(
    val id: String,
    val title: String,
    val route: String,
    val titleEn: String? = null,
)
