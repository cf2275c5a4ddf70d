/*
 * The feedback dialog: tells where to write to (AppConfig.CONTACT_EMAIL, its row hidden when there
 * is none) and copies the address to the clipboard.
 */
package com.dalnoren.hulitong.ui.settings

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.config.AppConfig

object FeedbackDialogHelper {

    fun show(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null)
        val email = AppConfig.CONTACT_EMAIL
        view.findViewById<View>(R.id.feedback_email_row).visibility = if (email.isBlank()) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.btn_feedback_copy).visibility = if (email.isBlank()) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.tv_feedback_email).text = email
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        view.findViewById<View>(R.id.btn_feedback_copy).setOnClickListener {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("email", email))
            Toast.makeText(context, R.string.feedback_email_copied, Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.btn_feedback_dismiss).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
