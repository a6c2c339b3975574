/*
 * Sends the phone-verification, phone-binding and token-login requests through
 * LocationNetworkUtil.sendPostSecret and reads each reply as JSON with code, msg and data fields.
 * Code 200 means success, and any other code passes the server's msg to failAction. On success,
 * bindMobile and oneClickLogin pass the data string to UserInfo2.updateUserInfo, which stores and
 * publishes the user before successAction runs. A reply that does not parse maps to a fixed
 * failure message.
 */
package com.renlalio.baselibrary.model

import android.provider.Settings

import androidx.lifecycle.ViewModel

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog

import org.json.JSONObject

class LoginViewModel : ViewModel() {

    fun getVerifyCode(user_id: String, phoneNumber: String, successAction: () -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            address = "https://service.example/usercenter/position/sendCode",
            mapOf("user_id" to user_id, "mobile" to phoneNumber),
            {
                iLog(it, "发送验证码")
                try {
                    val jsonObject = JSONObject(it)
                    // Both code and msg must be present. A reply of {"code":200} without msg
                    // throws and reports 发送失败 instead of success.
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    if (code != 200) {
                        failAction(msg)
                        return@sendPostSecret
                    }
                    successAction()
                } catch (e: Exception) {
                    failAction("发送失败")
                }

            },
            {
                iLog(it, "发送验证码")
                failAction("发送失败")
            }
        )
    }

    /**
     * The device fields in the body match oneClickLogin's. If the reply's data fails to parse,
     * updateUserInfo swallows the error, so successAction still runs.
     */
    fun bindMobile(phoneNumber: String, code_key: String, successAction: () -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            address = "https://service.example/usercenter/position/bindMobile",
            mapOf(
                "mobile" to phoneNumber,
                "code_key" to code_key,
                "user_version" to BaseConstant.versionName,
                "user_platform" to BaseConstant.channel,
                "user_package" to "com.valrobex.androidposition",
                "user_system" to 1,
                "user_pkg_chn" to "天王星定位找人助手安卓",
                "user_unique" to Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID)
            ),
            {
                try {
                    val jsonObject = JSONObject(it)
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    if (code != 200) {
                        failAction(msg)
                    } else {
                        val userInfo = jsonObject.getString("data")
                        // updateUserInfo publishes with postValue, so UserInfo2.userInfo may still
                        // hold the previous user when successAction runs.
                        UserInfo2.updateUserInfo(userInfo)
                        successAction()
                    }
                } catch (e: Exception) {
                    failAction("绑定失败")
                }
                // This sits after the try, so the raw reply is logged in every outcome, including
                // failure.
                iLog(it)
            },
            {
                iLog(it)
                failAction("绑定失败")
            }
        )
    }

    /**
     * The token is sent as ali_token, and the reply is handled as in bindMobile. For example,
     * {"code":401,"msg":"expired"} calls failAction("expired").
     */
    fun oneClickLogin(token: String, successAction: () -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            "https://service.example/usercenter/position/keyLogin",
            mapOf(
                "ali_token" to token,
                "user_version" to BaseConstant.versionName,
                "user_platform" to BaseConstant.channel,
                "user_package" to "com.valrobex.androidposition",
                "user_system" to 1,
                "user_pkg_chn" to "天王星定位找人助手安卓",
                "user_unique" to Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID)
            ),
            {
                iLog(it, "阿里云一键登录")
                try {
                    val jsonObject = JSONObject(it)
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    if (code != 200) {
                        failAction(msg)
                        return@sendPostSecret
                    }
                    val userInfo = jsonObject.getString("data")
                    UserInfo2.updateUserInfo(userInfo)
                    successAction()
                } catch (e: Exception) {
                    failAction("登录失败")
                }
            },
            {
                iLog(it, "阿里云一键登录")
                // Unlike the other two calls, a transport failure passes its own error text to
                // failAction instead of a fixed message.
                failAction(it)
            }
        )
    }
}
