/*
 * Models three remote snapshot states, and only Valid carries a FullSnapshot.
 */
package org.torsatra.contract

/** 远端快照容器。 */
sealed class RemoteState {
    object NeverFetched : RemoteState()
    data class Valid(val snapshot: FullSnapshot) : RemoteState()
    object Invalidated : RemoteState()
}
