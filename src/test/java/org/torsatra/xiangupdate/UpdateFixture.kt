/*
 * Shared helpers for the update tests. resetUpdateState writes the private fields of the
 * UpgradeGate and AppUpdater objects back to idle values through reflection, and clears their
 * listeners and bad-source set. sha256 and section build an UpgradeSection whose apk entry matches
 * a given byte array.
 */
package org.torsatra.xiangupdate

import java.security.MessageDigest
import org.torsatra.contract.ApkSection
import org.torsatra.contract.UpgradeSection

/** The upgrade engine lives in process-wide objects; each test starts them afresh. */
fun resetUpdateState() {
    // Kotlin object fields are static, so set(null, v) reaches them. A renamed field makes
    // getDeclaredField throw.
    fun set(o: Any, name: String, v: Any?) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(null, v)
    set(UpgradeGate, "blocking", null); set(UpgradeGate, "installed", false)
    set(AppUpdater, "updateDir", null); set(AppUpdater, "state", AppUpdater.State.Idle); set(AppUpdater, "resumed", null)
    set(AppUpdater, "readyPending", false); set(AppUpdater, "afterPermission", null); set(AppUpdater, "cancelRequested", false)
    AppUpdater.listeners.clear()
    (AppUpdater.javaClass.getDeclaredField("badSources").apply { isAccessible = true }.get(null) as HashSet<*>).clear()
}

/**
 * Lowercase hex, two characters per byte, so 64 characters in all.
 */
fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/**
 * min and latest both default to 5, and the apk's version equals latest, so downloads land as
 * 5.apk.
 */
fun section(bytes: ByteArray, vararg urls: String, min: Int = 5, latest: Int = 5) =
    UpgradeSection(min, latest, "https://dl.example/", null, ApkSection(latest, sha256(bytes), bytes.size.toLong(), urls.toList()))
