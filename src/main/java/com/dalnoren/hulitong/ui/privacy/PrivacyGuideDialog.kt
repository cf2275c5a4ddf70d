/*
 * Shows a modal privacy consent dialog over the given activity and reports the user's choice
 * through exactly one of two callbacks. The layout is inflated first. Its two link texts open the
 * policy and agreement pages in WebViewActivity, and the agree checkbox controls whether the agree
 * button can be pressed. The Dialog is built after that, and the button listeners are attached
 * last because they must capture the dialog in order to dismiss it.
 */
package com.dalnoren.hulitong.ui.privacy

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.webview.WebViewActivity

/**
 * 隐私引导弹框：点击链接查看隐私政策与用户协议，勾选后才能同意。
 */
object PrivacyGuideDialog {

    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit
    ) {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://api.company.example/agreement/YOUR_APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://api.company.example/agreement/YOUR_APP_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<TextView>(R.id.btn_agree)
        // Nothing here sets the button's starting state, so it keeps the layout's state until the
        // box is first toggled. Unchecking gives isEnabled false and alpha 0.5.
        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
            btnAgree.alpha = if (isChecked) 1f else 0.5f
        }

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Back presses and outside touches can't close it, so the two buttons are the only exits
        // and each one fires one callback.
        dialog.setCancelable(false)
        dialog.window?.apply {
            setBackgroundDrawableResource(R.drawable.bg_dialog_rounded)
            // The dialog width is 90% of screen width, so 1080 px gives 972 px. The height wraps
            // the content.
            val width = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        view.findViewById<View>(R.id.btn_agree).setOnClickListener {
            // Dismissing before the callback means the callback runs with the dialog already
            // closed.
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()
    }
}
