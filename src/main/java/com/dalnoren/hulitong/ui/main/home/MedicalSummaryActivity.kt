/*
 * Builds a medical-visit summary from five checkboxes and lets the user copy it. Each checkbox's
 * state goes into MedicalSummaryBuilder.SummaryOptions, and the built text is shown in
 * tvSummaryContent. Any toggle rebuilds the whole text. The copy button takes whatever that view
 * currently shows.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.MedicalSummaryBuilder

/**
 * 多维就医摘要页。
 * 勾选就诊所需模块，本地生成摘要供复制。
 */
class MedicalSummaryActivity : AppCompatActivity() {

    private lateinit var tvSummaryContent: TextView
    private lateinit var cbProfile: CheckBox
    private lateinit var cbPoly: CheckBox
    private lateinit var cbVitals: CheckBox
    private lateinit var cbAssess: CheckBox
    private lateinit var cbAbnormal: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medical_summary)

        // Must run before setupCheckboxes and renderSummary, which read the lateinit fields and
        // would throw if they were unset.
        bindViews()
        setupBack()
        setupCheckboxes()
        setupCopyButton()
        // Renders once from the layout's initial checkbox states; the listeners only fire on later
        // changes.
        renderSummary()
    }

    private fun bindViews() {
        tvSummaryContent = findViewById(R.id.tv_summary_content)
        cbProfile = findViewById(R.id.cb_sum_profile)
        cbPoly = findViewById(R.id.cb_sum_poly)
        cbVitals = findViewById(R.id.cb_sum_vitals)
        cbAssess = findViewById(R.id.cb_sum_assess)
        cbAbnormal = findViewById(R.id.cb_sum_abnormal)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun setupCheckboxes() {
        // Every listener ignores its arguments and rebuilds the full summary from all five boxes.
        cbProfile.setOnCheckedChangeListener { _, _ -> renderSummary() }
        cbPoly.setOnCheckedChangeListener { _, _ -> renderSummary() }
        cbVitals.setOnCheckedChangeListener { _, _ -> renderSummary() }
        cbAssess.setOnCheckedChangeListener { _, _ -> renderSummary() }
        cbAbnormal.setOnCheckedChangeListener { _, _ -> renderSummary() }
    }

    private fun setupCopyButton() {
        findViewById<Button>(R.id.btn_copy_summary).setOnClickListener {
            onCopySummary()
        }
    }

    private fun renderSummary() {
        // Arguments are positional, so this order must match the SummaryOptions constructor.
        val options = MedicalSummaryBuilder.SummaryOptions(
            cbProfile.isChecked,
            cbPoly.isChecked,
            cbVitals.isChecked,
            cbAssess.isChecked,
            cbAbnormal.isChecked,
        )
        tvSummaryContent.text = MedicalSummaryBuilder.build(options)
    }

    private fun onCopySummary() {
        // Copies the displayed text, so the clipboard matches what the user sees.
        val text = tvSummaryContent.text?.toString().orEmpty()
        // Blank text puts nothing on the clipboard and shows no toast.
        if (text.isBlank()) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("medical_summary", text))
        Toast.makeText(this, R.string.medical_summary_copied, Toast.LENGTH_SHORT).show()
    }
}
