package org.torsatra.contract.location

/**
 * 权限/开关探针的结果：是否已授权、GPS 是否开启、系统定位是否开启。
 */
data class Availability(val hasPermission: Boolean, val gpsEnabled: Boolean, val locationEnabled: Boolean)
