/*
 * Holds the signed-in user's record and publishes it app-wide through one LiveData in the
 * companion object. Records arrive as JSON strings, either from local storage under one SPUtil key
 * or from a server reply, and are saved, parsed with Gson and published. Expiry and server time
 * are parsed lazily into epoch milliseconds, and the VIP checks compare those numbers. Loading or
 * updating a record also registers the push device token against the user id, when a token exists.
 */
package com.renlalio.baselibrary.bean

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

data class UserInfo2(
    val user_id: Int,
    val user_mobile: String,
    val user_vipLevel: Int,
    val user_vipExpire: String,
) {
    // 服务器当前时间
    var server_time: String? = null

    /**
     * Zero means not yet computed. The first read parses server_time and caches the result, so
     * setting server_time after that read has no effect.
     */
    var serverTimeMillis: Long = 0L
        get() {
            if (field == 0L) {
                field = getServerDate()
            }
            return field
        }
        private set

    /**
     * This uses the same lazy cache, but an unparseable expiry yields 0, which is never cached, so
     * every read parses the string again.
     */
    var vipExpire: Long = 0L
        get() {
            if (field == 0L) { field = getVipDate() }
            return field
        }
        private set

    private fun getVipDate(): Long {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        // Parses "yyyy-MM-dd HH:mm:ss" as device-local time; an empty, missing or malformed
        // expiry returns 0.
        return try { simpleDateFormat.parse(user_vipExpire)?.time ?: 0 } catch (e: Exception) { 0 }
    }

    private fun getServerDate(): Long {
        val date = server_time
        // 没有服务器时间时使用本地时间
        return if (date == null) {
            System.currentTimeMillis()
        } else {
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            // A malformed string also falls back to the local clock.
            try { df.parse(date)?.time } catch (e: Exception) { null } ?: System.currentTimeMillis()
        }
    }

    /**
     * True only when expiry is more than one year past the device clock. For example, an expiry 18
     * months away passes and one 6 months away fails. Server time is not used here.
     */
    fun isPermanentVip(): Boolean {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1)
        return vipExpire > calendar.timeInMillis
    }

    /**
     * If the expiry fails to parse, vipExpire is 0 and this returns false.
     */
    fun isVip(): Boolean {
        return vipExpire > serverTimeMillis
    }

    companion object {

        /**
         * Holds null while nobody is signed in and after logOut.
         */
        val userInfoLiveData = MutableLiveData<UserInfo2>(null)

        val userInfo get() = userInfoLiveData.value

        fun observe(owner: LifecycleOwner, observer: Observer<UserInfo2?>) {
            userInfoLiveData.observe(owner, observer)
        }

        /**
         * Stores an empty string, which Gson reads as null, so the next initLocalUserInfo leaves
         * the LiveData empty. Setting value directly requires the main thread.
         */
        fun logOut() {
            SPUtil.getInstance().putString(USER_INFO_DATA, "")
            userInfoLiveData.value = null
        }

        fun isVip(): Boolean {
            return userInfo?.isVip() ?: false
        }

        /**
         * 加载本地用户信息，并从服务器刷新会员信息
         */
        fun visitorLogin() {
            // Must run first and on the main thread, because it sets the LiveData synchronously so
            // the read below sees the stored user. With nothing stored, the request goes out with
            // id 0 and an empty mobile.
            initLocalUserInfo()
            val info = userInfo
            val id = info?.user_id ?: 0
            val mobile = info?.user_mobile ?: ""
            LocationNetworkUtil.sendPostSecret(
                "https://service.example/position/charge/vipInfo",
                mapOf("user_id" to id, "mobile" to mobile),
                {
                    iLog(it, "刷新用户信息")
                    try {
                        val data = JSONObject(it).getString("data")
                        Gson().fromJson(data, UserInfo2::class.java).apply {
                            user_id
                        }
                        updateUserInfo(data)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                {
                    iLog(it, "刷新用户信息")
                },
            )
        }

        private const val USER_INFO_DATA = "user_info_data"

        /**
         * The raw string is saved before parsing, so text that Gson rejects is still stored.
         * postValue lets this run from any thread, but observers get the change later.
         */
        fun updateUserInfo(userInfo: String) {
            SPUtil.getInstance().putString(USER_INFO_DATA, userInfo)
            val gson = Gson()
            try {
                val info = gson.fromJson(userInfo, UserInfo2::class.java)
                userInfoLiveData.postValue(info)
                iLog(info.toString(), "更新用户信息")
                PushHelper.getDeviceToken()?.let {
                    PushHelper.requestPushDeviceToken(info.user_id, it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun initLocalUserInfo() {
            val stringData = SPUtil.getInstance().getString(USER_INFO_DATA)
            val gson = Gson()
            try {
                val data = gson.fromJson(stringData, UserInfo2::class.java) ?: return
                userInfoLiveData.value = data
                PushHelper.getDeviceToken()?.let {
                    PushHelper.requestPushDeviceToken(data.user_id, it)
                }
                iLog(stringData, "用户信息")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
