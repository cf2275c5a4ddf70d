/*
 * Builds the settings screen. The privacy and agreement rows open pages in WebViewActivity, the
 * feedback row hands off to FeedbackDialogHelper, and the installed version appears in a formatted
 * label. Logging out goes through a confirmation dialog, and only its positive button clears
 * UserPrefs, shows a toast, sets RESULT_OK and finishes. A caller that started this screen for a
 * result can therefore tell a logout from a plain back press, which leaves the default canceled
 * result.
 */
package com.dalnoren.hulitong.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.webview.WebViewActivity
import com.dalnoren.hulitong.util.UserPrefs

/**
 * 设置页：隐私政策、用户协议、意见反馈、版本号、退出登录等。
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<View>(R.id.row_privacy).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://api.company.example/agreement/YOUR_APP_ID/privacy",
                getString(R.string.privacy_policy_title)
            )
        }
        findViewById<View>(R.id.row_agreement).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://api.company.example/agreement/YOUR_APP_ID/user",
                getString(R.string.user_agreement_title)
            )
        }
        findViewById<View>(R.id.row_feedback).setOnClickListener {
            FeedbackDialogHelper.show(this)
        }

        val tvVersion = findViewById<TextView>(R.id.tv_version)
        // getAppVersion catches its own exceptions, so this label is always set, though the
        // version inside it may be empty.
        tvVersion.text = getString(R.string.settings_version_format, getAppVersion())

        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            showLogoutConfirmDialog()
        }
    }

    private fun showLogoutConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_confirm_title)
            .setMessage(R.string.logout_confirm_message)
            .setPositiveButton(R.string.login_exit_account) { _, _ ->
                UserPrefs.clear()
                Toast.makeText(this, R.string.login_logout_toast, Toast.LENGTH_SHORT).show()
                // The result has to be set before finish() so that it is delivered to the caller.
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.logout_cancel, null)
            .show()
    }

    /**
     * This is the same lookup as in AboutAppActivity: a null versionName or a failed lookup gives
     * an empty string.
     */
    private fun getAppVersion(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
