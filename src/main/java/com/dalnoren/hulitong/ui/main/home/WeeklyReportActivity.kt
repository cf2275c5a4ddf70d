/*
 * Shows the weekly care report built by WeeklyReportBuilder and copies it to the clipboard.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.WeeklyReportBuilder

class WeeklyReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_report)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        val report = WeeklyReportBuilder.build()
        findViewById<TextView>(R.id.tv_report_content).text = report
        findViewById<View>(R.id.btn_copy_report).setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.weekly_report_title), report))
            Toast.makeText(this, R.string.weekly_report_copied, Toast.LENGTH_SHORT).show()
        }
    }
}
