/*
 * Runs a phone-number login screen: it builds a tappable agreement line, checks the phone number
 * and code locally, and passes requests to LoginViewModel with a success callback and a failure
 * callback. A loading dialog is shown before each request and dismissed in both callbacks.
 * Requesting a code disables its button and starts a background thread that updates a 30-second
 * countdown on the UI thread before re-enabling the button. The screen finishes when UserInfo2
 * reports a non-null value, and also after a successful bind.
 */
package com.renlalio.baselibrary.ui

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import kotlin.concurrent.thread

class PhoneLoginActivity : AppCompatActivity(R.layout.activity_phone_number_login_base) {
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    /**
     * Read once when the activity is constructed; if no user info exists it stays null, and the
     * code request then sends an empty string.
     */
    private val userId: Int? = UserInfo2.userInfo?.user_id

    /**
     * Lazy, so the dialog is built on its first show, after the activity is fully created.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColor(android.R.color.transparent)
            .init()
        // Only non-null values close the screen; null emissions are ignored.
        UserInfo2.observe(this, Observer {
            if (it != null) {
                finish()
            }
        })
        //设置上用户协议文字
        val spanBuilder = SpannableStringBuilder()
        val userAgreement = SpannableString("《用户协议》")
        // The span covers the whole string, from 0 to its length, and EXCLUSIVE_EXCLUSIVE keeps it
        // from growing over text appended next to it.
        userAgreement.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    AgreementContentActivity.getIntent(
                        this@PhoneLoginActivity,
                        AgreementType.fuwu
                    )
                )
            }
        }, 0, userAgreement.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyPolicy = SpannableString("《隐私政策》")

        privacyPolicy.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.goToPrivacyPolicy(this@PhoneLoginActivity)
            }
        }, 0, privacyPolicy.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.agreement).apply {
            text = spanBuilder.append(SpannableString("登录即同意"))
                .append(userAgreement)
                .append("和")
                .append(privacyPolicy)
            // Without LinkMovementMethod, the ClickableSpan onClick handlers would never receive
            // taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        initListener()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

        // The agreement checkbox is just this view's selected state, and the login button reads
        // it.
        findViewById<LinearLayout>(R.id.protocol).setOnClickListener {
            it.isSelected = !it.isSelected
        }

        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // Only the length is checked; for example, a 10-character entry shows the toast and
            // sends nothing.
            if (phone.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            // Disabled before the request so repeated taps cannot send duplicate requests. The
            // failure callback re-enables it, while on success it stays disabled until the
            // countdown ends.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            clickStatistics("10005_get_sms_code_click")
            loginViewModel.getVerifyCode(
                userId?.toString() ?: "",
                phone,
                {
                    toast("验证码已成功发送到你的手机上")
                    clickStatistics("10006_get_sms_code_success")
                    loadingDialog.dismiss()
                    //开始倒计时
                    thread {
                        (30 downTo 1).forEach {
                            // The thread stops at its next tick once the activity is finishing.
                            if (isFinishing || isDestroyed) return@thread
                            // Views may only be changed on the UI thread. Ticks show 30s down to
                            // 1s, each followed by a one-second sleep, so the button is re-enabled
                            // after about 30 seconds.
                            runOnUiThread {
                                findViewById<TextView>(R.id.getVerifyCode).apply {
                                    text = "${it}s后重新获取"
                                }
                            }
                            Thread.sleep(1000L)
                        }
                        // This is skipped when the loop returned early because the activity was
                        // finishing.
                        runOnUiThread {
                            findViewById<TextView>(R.id.getVerifyCode).apply {
                                isEnabled = true
                                text = "获取验证码"
                            }
                        }
                    }

                },
                {
                    clickStatistics("10007_get_sms_code_failed")
                    loadingDialog.dismiss()
                    findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                    toast("验证码发送失败，$it")
                })
        }

        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            // The agreement check runs before the phone and code checks, so that toast takes
            // priority.
            if (!findViewById<LinearLayout>(R.id.protocol).isSelected) {
                toast("请先同意用户协议")
                return@setOnClickListener
            }
            val phone = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            if (phone.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            val code = findViewById<EditText>(R.id.inputVerifyCode).text.toString()
            if (code.isBlank()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            loadingDialog.show()
            clickStatistics("10008_sms_login_click")
            // Success closes the screen; on failure the returned message is shown as is and the
            // fields stay filled.
            loginViewModel.bindMobile(phone, code,{
                clickStatistics("10009_sms_login_success")
                loadingDialog.dismiss()
                finish()
            },{
                clickStatistics("10010_sms_login_failed")
                loadingDialog.dismiss()
                toast(it)
            })
        }
    }
}
