/*
 * Phone sign-in. The app has no sign-in server, so this screen is a plain local stand-in for one:
 * once a code was "sent" to a valid phone number, any 6-digit code signs in, with a locally made
 * token stored in UserPrefs. The privacy box must be ticked first.
 */
package com.dalnoren.hulitong.ui.login

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.config.AppConfig
import com.dalnoren.hulitong.ui.webview.WebViewActivity
import com.dalnoren.hulitong.util.UserPrefs
import java.util.UUID

/**
 * Holds no state besides codeSentTo. Every view is looked up by id when it is used, so nothing is
 * cached between taps.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * The phone number that the last accepted send-code tap saw. It stays null until then. login
     * compares it with the current phone field, so changing the number after sending makes every
     * code fail until a new send. It lives only in this instance and is not written to the saved
     * bundle.
     */
    private var codeSentTo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(this, AppConfig.PRIVACY_POLICY_URL, getString(R.string.privacy_policy_title))
        }
        findViewById<View>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(this, AppConfig.USER_AGREEMENT_URL, getString(R.string.user_agreement_title))
        }
        // Sending only checks the phone format and remembers the number. A later tap with another
        // valid number replaces the remembered one.
        findViewById<View>(R.id.btn_send_code).setOnClickListener {
            val phone = phone()
            // Regex.matches needs the whole trimmed input to fit: an 11-digit number starting with
            // 1 passes, while a leading plus sign and country prefix, or a 10-digit number, fail.
            if (!PHONE.matches(phone)) {
                toast(R.string.login_phone_invalid)
            } else {
                codeSentTo = phone
                toast(R.string.login_code_sent)
            }
        }
        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
    }

    /**
     * Send and login both read the number through this one trimmed form, so surrounding spaces
     * never make the comparison in login differ.
     */
    private fun phone() = findViewById<EditText>(R.id.et_phone).text.toString().trim()

    private fun login() {
        val phone = phone()
        val code = findViewById<EditText>(R.id.et_code).text.toString().trim()
        // The branches are tried in order, so only the first failing check shows its toast:
        // privacy box, then phone format, then code.
        when {
            !findViewById<CheckBox>(R.id.cb_privacy).isChecked -> toast(R.string.login_privacy_required)
            !PHONE.matches(phone) -> toast(R.string.login_phone_invalid)
            // Fails when no code was sent, when the phone differs from the one it was sent to, or
            // when the code is not exactly six digits.
            codeSentTo != phone || !CODE.matches(code) -> toast(R.string.login_code_invalid)
            else -> {
                // A fresh random UUID is the token, so each sign-in stores a different one. The
                // nickname is the default string resource.
                UserPrefs.saveLogin(UUID.randomUUID().toString(), phone, getString(R.string.cfg_default_nick))
                toast(R.string.login_success_toast)
                finish()
            }
        }
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    private companion object {
        val PHONE = Regex("""1\d{10}""")
        val CODE = Regex("""\d{6}""")
    }
}
