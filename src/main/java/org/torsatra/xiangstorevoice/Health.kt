/*
 * Carries three status strings together as one immutable value with generated equality.
 */
package org.torsatra.xiangstorevoice

data class Health(val batteryOpt: String, val notif: String, val dutyChannel: String)
