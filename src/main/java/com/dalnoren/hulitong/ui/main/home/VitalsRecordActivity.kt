/*
 * Records blood pressure and blood glucose readings. A tab switches between the two input forms,
 * and a WebView chart, a history list and a summary area show the stored data; the summary
 * compares this week with last week against the saved thresholds. Each saved reading passes
 * validation, then goes into the view model and ClinicalGuardStore. The view model's history
 * LiveData then drives the list, the summary text and a chart refresh. The current type lives in
 * the view model's currentType, and "bp" is assumed whenever it is null.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.ClinicalGuardEngine
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.VitalsStore.VitalItem
import java.util.Locale

/**
 * 体征记录页
 * ECharts 趋势图 + 录入表单 + 历史列表
 */
class VitalsRecordActivity : AppCompatActivity() {

    /**
     * Holds the selected type, the history list and the chart JSON. It is obtained through
     * viewModels(), so it is scoped to this activity and kept across configuration changes.
     */
    private val vm: VitalsRecordViewModel by viewModels()

    private lateinit var webview: WebView
    private lateinit var tabBp: TextView
    private lateinit var tabGlucose: TextView
    private lateinit var inputBp: View
    private lateinit var inputGlucose: View
    private lateinit var etSystolic: EditText
    private lateinit var etDiastolic: EditText
    private lateinit var etNoteBp: EditText
    private lateinit var etGlucose: EditText
    private lateinit var etNoteGlucose: EditText
    private lateinit var btnSaveBp: Button
    private lateinit var btnSaveGlucose: Button
    private lateinit var rvHistory: RecyclerView
    private lateinit var tvEmpty: TextView

    private lateinit var adapter: VitalRecordAdapter
    /**
     * Set by the first onPageFinished and never reset. Until then injectChartData returns at once,
     * so history updates that arrive before the page loads are drawn only by that first injection.
     */
    private var pageReady = false

    /** 临床双周对照 + 阈值提示区引用 */
    private lateinit var tvThisWeek: TextView
    private lateinit var tvLastWeek: TextView
    private lateinit var tvDeltaBadge: TextView
    private lateinit var tvThresholdIndicator: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bindViews must run before the other setup steps, because each of them reads the lateinit
        // view fields it assigns.
        setContentView(R.layout.activity_vitals_record)

        bindViews()
        setupWebView()
        setupRecycler()
        setupTabs()
        // A recreated screen shows the form and tab of the type the view model kept.
        switchToType(vm.currentType.value ?: "bp", force = true)
        setupSaveButtons()
        setupBack()

        observeViewModel()
        vm.loadAll()
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate. On return from the threshold screen, it pushes the
        // current thresholds to the adapter and the summary text.
        vm.loadAll()
        adapter.updateThresholds(ClinicalGuardStore.getThresholds())
        renderClinicalComparison()
    }

    private fun bindViews() {
        webview = findViewById(R.id.webview_chart)
        tabBp = findViewById(R.id.tab_bp)
        tabGlucose = findViewById(R.id.tab_glucose)
        inputBp = findViewById(R.id.input_bp)
        inputGlucose = findViewById(R.id.input_glucose)
        etSystolic = findViewById(R.id.et_systolic)
        etDiastolic = findViewById(R.id.et_diastolic)
        etNoteBp = findViewById(R.id.et_note_bp)
        etGlucose = findViewById(R.id.et_glucose)
        etNoteGlucose = findViewById(R.id.et_note_glucose)
        btnSaveBp = findViewById(R.id.btn_save_bp)
        btnSaveGlucose = findViewById(R.id.btn_save_glucose)
        rvHistory = findViewById(R.id.rv_history)
        tvEmpty = findViewById(R.id.tv_empty)

        tvThisWeek = findViewById(R.id.tv_vitals_this_week)
        tvLastWeek = findViewById(R.id.tv_vitals_last_week)
        tvDeltaBadge = findViewById(R.id.tv_vitals_delta_badge)
        tvThresholdIndicator = findViewById(R.id.tv_threshold_indicator)

        // Opens the guard screen on its threshold tab. Any thresholds changed there
        // show up through onResume when the user comes back.
        findViewById<View>(R.id.btn_adjust_threshold).setOnClickListener {
            startActivity(
                Intent(this, ClinicalGuardActivity::class.java)
                    .putExtra(ClinicalGuardActivity.EXTRA_TAB, ClinicalGuardActivity.TAB_THRESHOLD)
            )
        }
    }

    private fun setupWebView() {
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.setBackgroundColor(Color.TRANSPARENT)

        webview.webViewClient = object : WebViewClient() {
            // Pages can finish more than once, but the pageReady check makes only the first finish
            // trigger an injection.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                if (!pageReady) {
                    pageReady = true
                    injectChartData()
                }
            }
        }

        // The page always starts with type=bp in its query. The real current type reaches the
        // chart later through the renderChart call.
        webview.loadUrl("file:///android_asset/echarts_chart.html?type=bp")
    }

    private fun setupRecycler() {
        // A row's delete action opens a confirmation dialog and does not delete at once.
        adapter = VitalRecordAdapter { item ->
            confirmDelete(item)
        }
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter
    }

    private fun setupTabs() {
        tabBp.setOnClickListener { switchToType("bp") }
        tabGlucose.setOnClickListener { switchToType("glucose") }
    }

    private fun switchToType(type: String, force: Boolean = false) {
        // Tapping the tab that is already selected does nothing, so styles, forms, summary and
        // chart are not redrawn; force redraws them for the kept type when the screen is created.
        if (!force && vm.currentType.value == type) return
        vm.setType(type)
        applyTabStyle(type)
        // Only one form is visible at a time. Any type other than "bp" shows the glucose form.
        if (type == "bp") {
            inputBp.visibility = View.VISIBLE
            inputGlucose.visibility = View.GONE
        } else {
            inputBp.visibility = View.GONE
            inputGlucose.visibility = View.VISIBLE
        }
        renderClinicalComparison()
        refreshChart()
    }

    private fun applyTabStyle(type: String) {
        if (type == "bp") {
            tabBp.setBackgroundResource(R.drawable.bg_vitals_tab_selected)
            tabBp.setTextColor(ContextCompat.getColor(this, R.color.white))
            tabBp.setTypeface(null, Typeface.BOLD)
            tabGlucose.setBackgroundResource(R.drawable.bg_vitals_tab_unselected)
            tabGlucose.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            tabGlucose.setTypeface(null, Typeface.NORMAL)
        } else {
            tabGlucose.setBackgroundResource(R.drawable.bg_vitals_tab_selected)
            tabGlucose.setTextColor(ContextCompat.getColor(this, R.color.white))
            tabGlucose.setTypeface(null, Typeface.BOLD)
            tabBp.setBackgroundResource(R.drawable.bg_vitals_tab_unselected)
            tabBp.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            tabBp.setTypeface(null, Typeface.NORMAL)
        }
    }

    private fun setupSaveButtons() {
        btnSaveBp.setOnClickListener { onSaveBp() }
        btnSaveGlucose.setOnClickListener { onSaveGlucose() }
    }

    private fun setupBack() {
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun observeViewModel() {
        vm.history.observe(this) { list ->
            adapter.submitList(list)
            // An empty list shows the tvEmpty placeholder and hides rvHistory, and a non-empty
            // list does the reverse. The summary and chart are redrawn after either case.
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            rvHistory.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            renderClinicalComparison()
            refreshChart()
        }
    }

    /**
     * 本周 / 上周对照行 + 阈值提示行，按当前 tab 切血压/血糖两套字段渲染。
     * - 血压：上卡显示本周收缩压/舒张压，下卡显示上周；徽标给收缩压差值
     * - 血糖：上卡显示本周血糖，下卡显示上周；徽标给差值
     */
    private fun renderClinicalComparison() {
        val type = vm.currentType.value ?: "bp"
        val dual = ClinicalGuardStore.getDualPeriodSummary()
        val thresholds = ClinicalGuardStore.getThresholds()
        val tickets = ClinicalGuardStore.getTickets()

        if (type == "bp") {
            // Both systolic and diastolic must be present to show a value. If either one is null,
            // the placeholder is shown.
            tvThisWeek.text = if (dual.bpThisSys != null && dual.bpThisDia != null)
                "${dual.bpThisSys}/${dual.bpThisDia} mmHg" else "--/--"
            tvLastWeek.text = if (dual.bpLastSys != null && dual.bpLastDia != null)
                "${dual.bpLastSys}/${dual.bpLastDia} mmHg" else "暂无"
            val sysDelta = dual.bpDeltaSys
            // The badge follows only the systolic delta. For example, 7 shows an up arrow with 7,
            // -5 shows a down arrow with 5 because the sign is dropped, 0 shows the flat text, and
            // null asks for more data.
            tvDeltaBadge.text = when {
                sysDelta == null -> "待积累对比"
                sysDelta > 0 -> "收缩压 ↑$sysDelta"
                sysDelta < 0 -> "收缩压 ↓${-sysDelta}"
                else -> "持平"
            }
            // 阈值提示：未闭环血压预警数
            val pendingBpCount = tickets.count {
                // Counts items from getTickets that are not RESOLVED and whose metricLabel
                // contains the blood-pressure word. These are the open blood-pressure warnings.
                it.status != ClinicalGuardEngine.TicketStatus.RESOLVED &&
                    it.metricLabel.contains("血压")
            }
            val rangeStr = "安全区间 ${thresholds.sbpMin}~${thresholds.sbpMax}/" +
                "${thresholds.dbpMin}~${thresholds.dbpMax} mmHg"
            tvThresholdIndicator.text = "$rangeStr · 未闭环预警 $pendingBpCount 条"
        } else {
            tvThisWeek.text = dual.glucoseThis?.let {
                // Locale.US keeps a dot as the decimal separator whatever the device locale is,
                // and one decimal place is shown, so 5.64 renders as 5.6.
                String.format(Locale.US, "%.1f mmol/L", it)
            } ?: "--"
            tvLastWeek.text = dual.glucoseLast?.let {
                String.format(Locale.US, "%.1f mmol/L", it)
            } ?: "暂无"
            val delta = dual.glucoseDelta
            // A glucose delta of -0.34 renders as a down arrow with 0.3. An exact 0f shows the
            // flat text.
            tvDeltaBadge.text = when {
                delta == null -> "待积累对比"
                delta > 0f -> String.format(Locale.US, "较上周 ↑%.1f", delta)
                delta < 0f -> String.format(Locale.US, "较上周 ↓%.1f", -delta)
                else -> "持平"
            }
            // Same rule as the blood-pressure count, but it matches labels that contain the
            // glucose word.
            val pendingGluCount = tickets.count {
                it.status != ClinicalGuardEngine.TicketStatus.RESOLVED &&
                    it.metricLabel.contains("血糖")
            }
            val rangeStr = String.format(
                Locale.US,
                "空腹 %.1f~%.1f / 餐后 ≤%.1f",
                thresholds.glucoseFastingMin,
                thresholds.glucoseFastingMax,
                thresholds.glucosePostMax
            )
            tvThresholdIndicator.text = "$rangeStr · 未闭环预警 $pendingGluCount 条"
        }
    }

    private fun injectChartData() {
        // Redundant for the onPageFinished call, but it stops history updates and tab switches
        // from calling into a page that has not loaded yet.
        if (!pageReady) return
        val type = vm.currentType.value ?: "bp"
        val json = vm.buildChartDataJson(type)
        // The type goes into a quoted JS string and the JSON is passed as a bare argument. So
        // buildChartDataJson must return text that is a valid JavaScript expression.
        val js = "javascript:renderChart('$type', $json)"
        webview.evaluateJavascript(js) {}
    }

    private fun refreshChart() {
        injectChartData()
    }

    private fun onSaveBp() {
        val systolic = etSystolic.text.toString().trim().toIntOrNull()
        val diastolic = etDiastolic.text.toString().trim().toIntOrNull()
        // Both values must parse as integers within inclusive ranges: systolic 40..260 and
        // diastolic 30..180. For example, 120/80 passes, while 261/80, 120/29 or a blank field
        // show the invalid toast.
        if (systolic == null || systolic !in 40..260 || diastolic == null || diastolic !in 30..180) {
            Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        val note = etNoteBp.text.toString().trim()
        val item = VitalItem(
            type = "bp",
            systolic = systolic,
            diastolic = diastolic,
            note = note
        )
        // The reading is added to the view model before the store is marked pending and
        // refreshTicketsFromVitals runs. The warning counts shown later come from that store.
        vm.addVital(item)
        ClinicalGuardStore.markPending()
        ClinicalGuardStore.refreshTicketsFromVitals()
        Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
        // The fields are cleared only after a successful save, so rejected input stays in place
        // for correction.
        etSystolic.setText("")
        etDiastolic.setText("")
        etNoteBp.setText("")
    }

    private fun onSaveGlucose() {
        val g = etGlucose.text.toString().trim().toFloatOrNull()
        // The value must parse as a float with 0 < g ≤ 40. So 0 and 40.1 are rejected, while 5.6
        // and 40 are accepted.
        if (g == null || g <= 0f || g > 40f) {
            Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        val note = etNoteGlucose.text.toString().trim()
        val item = VitalItem(
            type = "glucose",
            glucose = g,
            note = note
        )
        vm.addVital(item)
        ClinicalGuardStore.markPending()
        ClinicalGuardStore.refreshTicketsFromVitals()
        Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
        etGlucose.setText("")
        etNoteGlucose.setText("")
    }

    private fun confirmDelete(item: VitalItem) {
        // The cancel button has a null listener, so it only closes the dialog. Nothing is deleted
        // and the store is not refreshed.
        AlertDialog.Builder(this)
            .setMessage(R.string.vitals_delete_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                vm.deleteVital(item.id)
                // This runs only on confirmation and after the view model deletion by id, so the
                // store refresh follows the removal.
                ClinicalGuardStore.refreshTicketsFromVitals()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
