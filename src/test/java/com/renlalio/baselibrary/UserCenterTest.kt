/*
 * Exercises LoginViewModel and UserInfo2 directly against the local server StandIn starts,
 * checking what reaches the ok and fail callbacks, the published user, the push token the server
 * printed, and the VIP rules. outcome turns a callback pair into one value, ok or the fail text,
 * by letting await run the main looper until either callback has posted.
 */
package com.renlalio.baselibrary

import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.SPUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserCenterTest {
    private val viewModel = LoginViewModel()

    @Before
    fun setUp() = useStandIn()

    /** Runs a LoginViewModel request: "ok", or the text fail was given. */
    private fun outcome(request: (() -> Unit, (String) -> Unit) -> Unit): String {
        var result: String? = null
        request({ result = "ok" }, { result = it })
        return await { result }
    }

    @Test
    fun phoneLoginStoresUserAndVisitorLoginRestoresItAfterRestart() {
        val phone = "13900000001"
        assertEquals("ok", outcome { ok, fail -> viewModel.getVerifyCode("", phone, ok, fail) })
        // Logs in with the code the server printed for this phone.
        assertEquals("ok", outcome { ok, fail -> viewModel.bindMobile(phone, StandIn.printed("SMS $phone "), ok, fail) })
        val user = await { UserInfo2.userInfo }
        assertEquals(phone, user.user_mobile)

        UserInfo2.userInfoLiveData.value = null
        UserInfo2.visitorLogin()
        // With a user saved, visitorLogin republishes it synchronously; a separate but equal
        // object arrives later through the looper, which the identity check waits for.
        val restored = UserInfo2.userInfo!!
        assertEquals(user, restored)
        assertEquals(user, await { UserInfo2.userInfo?.takeIf { it !== restored } })
    }

    @Test
    fun refusalsReachFailWithTheServersMessage() {
        // A wrong code and a blank carrier token give the server's 401 and 402 messages, and
        // neither publishes a user.
        assertEquals("验证码错误", outcome { ok, fail -> viewModel.bindMobile("13900000002", "123456", ok, fail) })
        assertEquals("一键登录失败", outcome { ok, fail -> viewModel.oneClickLogin(" ", ok, fail) })
        assertNull(UserInfo2.userInfo)
    }

    @Test
    fun unreachableServerReachesFailWithTheErrorText() {
        LocationNetworkUtil.host = closedAddress()
        // Nothing listens on that port, so fail gets the connection error's message, which
        // contains refused.
        assertTrue(outcome { ok, fail -> viewModel.oneClickLogin("carrier-token", ok, fail) }.contains("refused"))
    }

    @Test
    fun oneClickLoginStoresUserAndSendsPushTokenThenLogOutClearsIt() {
        // The token saved under DEVICE_TOKEN before login is what the server prints next to the
        // new user id.
        SPUtil.getInstance().putString(PushHelper.DEVICE_TOKEN, "device-1")
        assertEquals("ok", outcome { ok, fail -> viewModel.oneClickLogin("carrier-token", ok, fail) })
        val user = await { UserInfo2.userInfo }
        assertEquals("device-1", StandIn.printed("push ${user.user_id} "))

        UserInfo2.logOut()
        assertNull(UserInfo2.userInfo)
        UserInfo2.visitorLogin()
        // Checked before the looper runs: with nothing saved, visitorLogin publishes a new visitor
        // only later, as the next test shows.
        assertNull(UserInfo2.userInfo)
    }

    @Test
    fun visitorLoginWithNothingStoredPublishesNewVisitor() {
        UserInfo2.visitorLogin()
        val visitor = await { UserInfo2.userInfo }
        assertTrue(visitor.user_id > 0)
        assertEquals("", visitor.user_mobile)
        assertFalse(visitor.isVip())
    }

    @Test
    fun vipStatusComparesExpiryWithServerTime() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        fun inDays(days: Int) = format.format(Date(System.currentTimeMillis() + days * 86_400_000L))
        // Builds a user expiring expireInDays from now, with server_time that many days away or
        // null.
        fun user(expireInDays: Int, serverInDays: Int? = null) =
            UserInfo2(1, "", 1, inDays(expireInDays)).apply { server_time = serverInDays?.let(::inDays) }

        assertTrue(user(30).isVip())
        assertFalse(user(30).isPermanentVip())
        assertTrue(user(800).isPermanentVip())
        assertFalse(user(-1).isVip())
        // Server time wins over the device clock: 30 days left by the device but a server 60 days
        // ahead means expired, while an expiry yesterday with server time two days back still
        // counts as VIP.
        assertFalse(user(30, serverInDays = 60).isVip())
        assertTrue(user(-1, serverInDays = -2).isVip())
        // An empty expiry is neither VIP nor permanent, while an empty server_time acts like none.
        assertFalse(UserInfo2(1, "", 0, "").run { isVip() || isPermanentVip() })
        assertTrue(user(30).apply { server_time = "" }.isVip())

        assertFalse(UserInfo2.isVip())
        UserInfo2.userInfoLiveData.value = user(30)
        assertTrue(UserInfo2.isVip())
    }
}
