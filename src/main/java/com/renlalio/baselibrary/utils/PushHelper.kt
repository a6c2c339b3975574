package com.renlalio.baselibrary.utils

import com.renlalio.baselibrary.network.LocationNetworkUtil

object PushHelper {
    /**
     * Key under which the push service keeps the device token in SPUtil. That service is outside
     * this project: it stores the token once the device has registered.
     */
    const val DEVICE_TOKEN = "push_device_token"

    fun getDeviceToken(): String? = SPUtil.getInstance().getString(DEVICE_TOKEN).ifEmpty { null }

    fun requestPushDeviceToken(userId: Int, token: String) {
        LocationNetworkUtil.sendPostSecret(
            "https://service.example/usercenter/position/deviceToken",
            mapOf("user_id" to userId, "device_token" to token),
            { iLog(it, "上传推送token") },
            { iLog(it, "上传推送token") },
        )
    }
}
