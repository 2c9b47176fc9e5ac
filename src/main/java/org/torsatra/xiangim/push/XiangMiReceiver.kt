/*
 * Handles the Xiaomi register result: a zero result code with a token is reported to XiangPush,
 * and any other outcome is recorded as a failure carrying its code.
 */
package org.torsatra.xiangim.push

import android.content.Context

import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/** 小米注册结果回调:成功且拿到 token 则上报,否则记录失败码。 */
class XiangMiReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(ctx: Context?, msg: MiPushCommandMessage?) {
        // Other commands return early, so they report neither a token nor a failure.
        if (msg?.command != "register") return
        val token = msg.commandArguments?.firstOrNull()   // 首个参数为 token
        if (msg.resultCode == 0L && !token.isNullOrEmpty()) XiangPush.onToken("mi", token)
        else XiangPush.fail("mi register code=${msg.resultCode}")
    }
}
