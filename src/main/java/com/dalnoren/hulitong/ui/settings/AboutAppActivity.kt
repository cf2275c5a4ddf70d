/*
 * Fills a static About screen from string resources. It inserts the installed version name and a
 * fixed publisher name into format strings, and the back icon just finishes the activity.
 */
package com.dalnoren.hulitong.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R

/**
 * 关于应用：展示应用名、版本号、发布方、简介等信息。
 */
class AboutAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        val version = getAppVersion()
        findViewById<TextView>(R.id.tv_app_name).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.about_app_version_fmt, version)
        findViewById<TextView>(R.id.tv_publisher).text = getString(R.string.about_app_publisher_fmt, "示例软件公司")
        findViewById<TextView>(R.id.tv_intro).text = getString(R.string.about_app_intro)
        findViewById<TextView>(R.id.tv_highlights).text = getString(R.string.about_app_highlights)
        val tvIcp = findViewById<TextView>(R.id.tv_icp)
        val icpNumber = ""
        // The ICP row is made visible and filled only for a non-blank number. Otherwise it keeps
        // whatever visibility the layout gives it.
        if (icpNumber.isNotBlank()) {
            tvIcp.visibility = View.VISIBLE
            tvIcp.text = getString(R.string.about_app_icp_fmt, icpNumber)
        }
    }

    /**
     * Reads versionName from this app's own package. A null name or any lookup exception gives an
     * empty string, so the version format string gets an empty argument instead of the screen
     * failing.
     */
    private fun getAppVersion(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
