/*
 * Forwards each non-empty token from the Honor SDK service callback to XiangPush under vendor
 * honor.
 */
package org.torsatra.xiangim.push

import com.hihonor.push.sdk.HonorMessageService

/** 荣耀 token 走 Service 回调。 */
class XiangHonorService : HonorMessageService() {
    override fun onNewToken(token: String?) {
        if (!token.isNullOrEmpty()) XiangPush.onToken("honor", token)
    }
}
