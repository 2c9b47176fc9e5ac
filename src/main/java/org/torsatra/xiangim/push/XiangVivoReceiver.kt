/*
 * Forwards each non-empty vivo regId to XiangPush as the vivo token, and drops null or empty IDs
 * without reporting them.
 */
package org.torsatra.xiangim.push

import android.content.Context

import com.vivo.push.sdk.OpenClientPushMessageReceiver

/** vivo 注册回调:只上报非空的 regId。 */
class XiangVivoReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(ctx: Context?, regId: String?) {
        if (!regId.isNullOrEmpty()) XiangPush.onToken("vivo", regId)
    }
}
