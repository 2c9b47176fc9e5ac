package org.torsatra.xiangim.push

import android.content.Context
import android.os.Build

import com.hihonor.push.sdk.HonorPushClient
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient

/** 按机型选厂商通道,并调该厂商 SDK 的注册;token 由各自的 receiver/service 回调。 */
object VendorServices {
    // 小米开放平台分配的应用凭据(占位:真实凭据未随工程提供)
    private const val MI_APP_ID = "MI_APP_ID"
    private const val MI_APP_KEY = "MI_APP_KEY"

    /** (vendor, reason):mi / vivo / honor,其余机型为 none。 */
    fun pick(app: Context): Pair<String, String> {
        val maker = Build.MANUFACTURER.orEmpty().lowercase()
        return when (maker) {
            "xiaomi", "redmi" -> "mi" to "maker=$maker"
            "vivo" -> "vivo" to "maker=$maker"
            "honor" -> "honor" to "maker=$maker"
            else -> "none" to "maker=$maker 无可用厂商通道"
        }
    }

    fun register(app: Context, vendor: String) {
        when (vendor) {
            "mi" -> MiPushClient.registerPush(app, MI_APP_ID, MI_APP_KEY)
            "vivo" -> PushClient.getInstance(app).turnOnPush { state ->
                if (state != 0) XiangPush.fail("vivo turnOnPush state=$state")
            }
            "honor" -> HonorPushClient.getInstance().init(app, true)
        }
    }
}
