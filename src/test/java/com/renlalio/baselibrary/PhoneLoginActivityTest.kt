/*
 * Drives PhoneLoginActivity under Robolectric against the local server StandIn starts: tests type
 * into fields, tap views, then await the toast, button state, dialog or finishing flag the network
 * callbacks bring to the main looper. setUp points LocationNetworkUtil at that server and clears
 * the published user before building a fresh activity. One server process serves every test and
 * keeps its codes and users for the whole run, so each test uses its own phone number.
 */
package com.renlalio.baselibrary

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneLoginActivityTest {
    private lateinit var activity: PhoneLoginActivity

    @Before
    fun setUp() {
        useStandIn()
        activity = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Returns the newest toast as soon as any exists; that is the tap's own only when the tap
     * toasts at once or none came before, so later network toasts are awaited with a takeIf
     * filter.
     */
    private fun toast() = await { ShadowToast.getTextOfLatestToast() }

    private val verifyButton get() = activity.findViewById<TextView>(R.id.getVerifyCode)

    @Test
    fun getVerifyCodeNeedsElevenDigitsThenCountsDown() {
        // Ten digits fail the length check before any request, so the button stays enabled and no
        // loading dialog has been made.
        type(R.id.inputPhoneNumber, "1390000001")
        tap(R.id.getVerifyCode)
        assertEquals("请输入11位的手机号", toast())
        assertTrue(verifyButton.isEnabled)
        assertNull(ShadowDialog.getLatestDialog())

        type(R.id.inputPhoneNumber, "13900000011")
        tap(R.id.getVerifyCode)
        assertFalse(verifyButton.isEnabled)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // With eleven digits the button is disabled and the dialog is up before the server
        // answers; the length toast stays newest until the reply, hence the filter on the success
        // text.
        assertEquals("验证码已成功发送到你的手机上", await { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith("验证码") } })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        await { verifyButton.text.takeIf { it == "30s后重新获取" } }
        assertFalse(verifyButton.isEnabled)
    }

    @Test
    fun getVerifyCodeFailureEnablesButtonAtOnce() {
        // A port whose socket was just closed refuses the connection, so sendPostSecret takes its
        // fail path.
        LocationNetworkUtil.host = closedAddress()
        type(R.id.inputPhoneNumber, "13900000012")
        tap(R.id.getVerifyCode)
        assertEquals("验证码发送失败，发送失败", toast())
        assertTrue(verifyButton.isEnabled)
        assertEquals("获取验证码", verifyButton.text)
    }

    @Test
    fun toLoginChecksAgreementPhoneAndCode() {
        // The checks run in order: agreement box, phone length, empty code (a single space counts
        // as empty), then the server.
        tap(R.id.toLogin)
        assertEquals("请先同意用户协议", toast())
        tap(R.id.protocol)
        tap(R.id.toLogin)
        assertEquals("请输入11位的手机号", toast())
        type(R.id.inputPhoneNumber, "13900000013")
        type(R.id.inputVerifyCode, " ")
        tap(R.id.toLogin)
        assertEquals("请输入验证码", toast())
        type(R.id.inputVerifyCode, "123456")
        tap(R.id.toLogin)
        // This code reaches the server, which has none on record for the number and answers 验证码错误;
        // the filter skips the empty-code toast that is still newest until then.
        assertEquals("验证码错误", await { ShadowToast.getTextOfLatestToast().takeIf { it != "请输入验证码" } })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun loginWithSentCodeStoresUserAndCloses() {
        val phone = "13900000014"
        tap(R.id.protocol)
        type(R.id.inputPhoneNumber, phone)
        tap(R.id.getVerifyCode)
        // Fills in the code the server printed for this number, e.g. the line SMS 13900000014
        // 042517 gives 042517.
        type(R.id.inputVerifyCode, StandIn.printed("SMS $phone "))
        tap(R.id.toLogin)
        await { activity.isFinishing.takeIf { it } }
        assertEquals(phone, await { UserInfo2.userInfo }.user_mobile)
    }

    @Test
    fun goBackOrAPresentUserClosesScreen() {
        tap(R.id.goBack)
        assertTrue(activity.isFinishing)

        // Builds a second activity; publishing any user through userInfoLiveData finishes it
        // without a tap.
        setUp()
        UserInfo2.userInfoLiveData.value = UserInfo2(1, "", 0, "2020-01-01 00:00:00")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreementLinksOpenTheirScreens() {
        val agreement: TextView = activity.findViewById<TextView>(R.id.agreement)
        val text = agreement.text as Spanned
        // Clicks the clickable span that starts where label starts in the agreement text and
        // returns the intent that click started.
        fun open(label: String) = text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.getSpanStart(it) == text.indexOf(label) }.onClick(agreement)
            .let { shadowOf(activity).nextStartedActivity }

        val agreementIntent = open("《用户协议》")
        assertEquals(AgreementType.fuwu, agreementIntent.getSerializableExtra(AgreementContentActivity.TYPE))
        val agreementScreen = Robolectric.buildActivity(AgreementContentActivity::class.java, agreementIntent).setup().get()
        assertEquals(
            agreementScreen.getString(R.string.agreement_fuwu_content),
            agreementScreen.findViewById<TextView>(R.id.agreementContent).text.toString(),
        )

        val webIntent = open("《隐私政策》")
        assertEquals(WebViewActivity::class.java.name, webIntent.component?.className)
        val webScreen = Robolectric.buildActivity(WebViewActivity::class.java, webIntent).setup().get()
        // WebViewActivity's content view is the WebView itself, so it is the only child of the
        // content frame.
        val webView = webScreen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView).lastLoadedUrl)
    }
}
