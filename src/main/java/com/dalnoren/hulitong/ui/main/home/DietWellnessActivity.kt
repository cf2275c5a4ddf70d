/*
 * Drives a three-tab logging screen for diet, pain and sleep, with DietStore holding the records
 * and WaterIntakeStore holding daily water totals. onCreate binds views, wires the tabs, chip
 * groups, pain seek bar and save buttons, then draws the water dashboard and the recent-records
 * list once. Each chip group keeps its chosen position in an index field that also indexes a
 * parallel label list. The save handlers read those labels and the text inputs, store a record,
 * then redraw whichever views depend on it.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.rhythm.WaterBarView
import com.dalnoren.hulitong.util.DietStore
import com.dalnoren.hulitong.util.MoodStampStore
import com.dalnoren.hulitong.util.WaterIntakeStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DietWellnessActivity : AppCompatActivity() {

    /**
     * Tab ids are positions compared in select() in setupTabs. WATER_TARGET_ML is the daily goal
     * behind the percentage, the weekly count and the chart target.
     */
    companion object {
        private const val TAB_DIET = 0
        private const val TAB_PAIN = 1
        private const val TAB_SLEEP = 2
        private const val WATER_TARGET_ML = 1500
    }

    private var activeTab = TAB_DIET
    /**
     * Each index points into both its chip list and its label list, so the two lists must stay in
     * the same order. painPartIndex starts at -1, meaning no part is chosen, while the other
     * groups preselect a chip.
     */
    private var mealIndex = 0
    private var appetiteIndex = 0
    private var painPartIndex = -1
    /**
     * Starts at 1, so the chip_sleep_normal chip is selected when the screen opens.
     */
    private var sleepQualityIndex = 1

    // Views
    private lateinit var etDietContent: EditText
    private lateinit var etDietWater: EditText
    private lateinit var etSleepHours: EditText
    private lateinit var sbPainLevel: SeekBar
    private lateinit var tvPainLevel: TextView
    private lateinit var llRecentContainer: LinearLayout
    private lateinit var tvRecentEmpty: TextView

    /**
     * The lazy delegates call findViewById on first use, so they are valid only after
     * setContentView has run in onCreate.
     */
    private val mealChips by lazy {
        listOf(
            findViewById<TextView>(R.id.chip_meal_breakfast),
            findViewById(R.id.chip_meal_lunch),
            findViewById(R.id.chip_meal_dinner),
            findViewById(R.id.chip_meal_snack)
        )
    }
    private val mealLabels by lazy {
        listOf(
            getString(R.string.diet_meal_breakfast),
            getString(R.string.diet_meal_lunch),
            getString(R.string.diet_meal_dinner),
            getString(R.string.diet_meal_snack)
        )
    }
    private val appetiteChips by lazy {
        listOf(
            findViewById<TextView>(R.id.chip_appetite_normal),
            findViewById(R.id.chip_appetite_low),
            findViewById(R.id.chip_appetite_good),
            findViewById(R.id.chip_appetite_refuse)
        )
    }
    private val appetiteLabels by lazy {
        listOf(
            getString(R.string.diet_appetite_normal),
            getString(R.string.diet_appetite_low),
            getString(R.string.diet_appetite_good),
            getString(R.string.diet_appetite_refuse)
        )
    }
    private val painPartChips by lazy {
        listOf(
            findViewById<TextView>(R.id.chip_part_head),
            findViewById(R.id.chip_part_neck),
            findViewById(R.id.chip_part_back),
            findViewById(R.id.chip_part_joint),
            findViewById(R.id.chip_part_abdomen),
            findViewById(R.id.chip_part_other)
        )
    }
    private val painPartLabels by lazy {
        listOf(
            getString(R.string.diet_pain_part_head),
            getString(R.string.diet_pain_part_neck),
            getString(R.string.diet_pain_part_back),
            getString(R.string.diet_pain_part_joint),
            getString(R.string.diet_pain_part_abdomen),
            getString(R.string.diet_pain_part_other)
        )
    }
    private val sleepQualityChips by lazy {
        listOf(
            findViewById<TextView>(R.id.chip_sleep_good),
            findViewById(R.id.chip_sleep_normal),
            findViewById(R.id.chip_sleep_poor),
            findViewById(R.id.chip_sleep_insomnia)
        )
    }
    private val sleepQualityLabels by lazy {
        listOf(
            getString(R.string.diet_sleep_quality_good),
            getString(R.string.diet_sleep_quality_normal),
            getString(R.string.diet_sleep_quality_poor),
            getString(R.string.diet_sleep_quality_insomnia)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diet_wellness)

        // Order matters: bindViews fills the lateinit fields that setupSeekBar, the save handlers
        // and renderRecentRecords read. Reading one earlier throws
        // UninitializedPropertyAccessException.
        bindViews()
        setupTabs()
        setupChipGroups()
        setupSeekBar()
        setupSaveButtons()
        setupBack()
        setupMoodStamps()
        renderDashboard()
        renderRecentRecords()
    }

    /**
     * Today's mood stamp (MoodStampStore): one chip a stamp in a card above the tabs; a tap sets
     * the stamp, a tap on the set one clears it.
     */
    private fun setupMoodStamps() {
        val host = findViewById<View>(R.id.dw_tab_diet).parent as View
        val page = host.parent as LinearLayout
        val pad = (12 * resources.displayMetrics.density).toInt()
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(pad, pad, pad, pad)
        }
        card.addView(TextView(this).apply {
            setText(R.string.mood_section_title)
            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        card.addView(TextView(this).apply {
            setText(R.string.mood_section_subtitle)
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.text_gray))
        })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val chips = MoodStampStore.Stamp.values().associateWith { stamp ->
            TextView(this).apply {
                setText(stamp.wordRes)
                setPadding(pad, pad / 2, pad, pad / 2)
                setBackgroundResource(R.drawable.bg_chip_records)
                setTextColor(ContextCompat.getColorStateList(context, R.color.chip_records_text))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = pad / 3 }
                gravity = Gravity.CENTER
            }.also { row.addView(it) }
        }
        fun render() {
            val today = MoodStampStore.today()
            chips.forEach { (stamp, chip) -> chip.isSelected = stamp == today }
        }
        chips.forEach { (stamp, chip) ->
            chip.setOnClickListener {
                MoodStampStore.toggle(stamp)
                if (MoodStampStore.today() == stamp) Toast.makeText(this, R.string.mood_saved_toast, Toast.LENGTH_SHORT).show()
                render()
            }
        }
        render()
        card.addView(row)
        page.addView(card, page.indexOfChild(host), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = pad })
    }

    private fun bindViews() {
        etDietContent = findViewById(R.id.et_diet_content)
        etDietWater = findViewById(R.id.et_diet_water)
        etSleepHours = findViewById(R.id.et_sleep_hours)
        sbPainLevel = findViewById(R.id.sb_pain_level)
        tvPainLevel = findViewById(R.id.tv_pain_level)
        llRecentContainer = findViewById(R.id.ll_recent_container)
        tvRecentEmpty = findViewById(R.id.tv_recent_empty)

        // Quick-add buttons add a fixed amount and redraw the dashboard, so the percentage and
        // chart update at once.
        findViewById<Button>(R.id.dw_water_add200).setOnClickListener {
            WaterIntakeStore.addWater(200)
            renderDashboard()
        }
        findViewById<Button>(R.id.dw_water_add500).setOnClickListener {
            WaterIntakeStore.addWater(500)
            renderDashboard()
        }
    }

    private fun setupTabs() {
        val tabDiet = findViewById<TextView>(R.id.dw_tab_diet)
        val tabPain = findViewById<TextView>(R.id.dw_tab_pain)
        val tabSleep = findViewById<TextView>(R.id.dw_tab_sleep)
        val panelDiet = findViewById<View>(R.id.dw_panel_diet)
        val panelPain = findViewById<View>(R.id.dw_panel_pain)
        val panelSleep = findViewById<View>(R.id.dw_panel_sleep)

        // This local helper captures the tab and panel views. Exactly one tab is selected, and the
        // other panels are set to GONE so they take no layout space.
        fun select(tab: Int) {
            activeTab = tab
            tabDiet.isSelected = tab == TAB_DIET
            tabPain.isSelected = tab == TAB_PAIN
            tabSleep.isSelected = tab == TAB_SLEEP
            panelDiet.visibility = if (tab == TAB_DIET) View.VISIBLE else View.GONE
            panelPain.visibility = if (tab == TAB_PAIN) View.VISIBLE else View.GONE
            panelSleep.visibility = if (tab == TAB_SLEEP) View.VISIBLE else View.GONE
        }

        tabDiet.setOnClickListener { select(TAB_DIET) }
        tabPain.setOnClickListener { select(TAB_PAIN) }
        tabSleep.setOnClickListener { select(TAB_SLEEP) }
        // The screen opens on the diet tab.
        select(TAB_DIET)
    }

    private fun setupChipGroups() {
        bindChipGroup(mealChips) { mealIndex = it }
        selectChip(mealChips, mealIndex)

        bindChipGroup(appetiteChips) { appetiteIndex = it }
        selectChip(appetiteChips, appetiteIndex)

        // There is no selectChip call here, so no pain part is highlighted until the user taps
        // one, matching painPartIndex of -1.
        bindChipGroup(painPartChips) { painPartIndex = it }

        bindChipGroup(sleepQualityChips) { sleepQualityIndex = it }
        selectChip(sleepQualityChips, sleepQualityIndex)
    }

    /**
     * Uses each chip's isSelected flag as the group state. A tap clears the previously selected
     * chip, selects the tapped one and reports its position to onSelect.
     */
    private fun bindChipGroup(chips: List<TextView>, onSelect: (Int) -> Unit) {
        chips.forEachIndexed { index, chip ->
            chip.setOnClickListener {
                val current = chips.indexOfFirst { it.isSelected }
                // Tapping the chip that is already selected does nothing, so a group can never be
                // cleared back to no selection.
                if (current == index) return@setOnClickListener
                if (current >= 0) chips[current].isSelected = false
                chip.isSelected = true
                onSelect(index)
            }
        }
    }

    private fun selectChip(chips: List<TextView>, index: Int) {
        // A negative index leaves every chip unselected.
        if (index < 0) return
        chips.forEachIndexed { i, chip -> chip.isSelected = (i == index) }
    }

    private fun setupSeekBar() {
        sbPainLevel.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This fires on user drags and on programmatic changes alike, keeping the label in
                // step with the progress that onSavePain stores.
                tvPainLevel.text = getString(R.string.diet_pain_level_format, progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun setupSaveButtons() {
        findViewById<Button>(R.id.btn_save_diet).setOnClickListener { onSaveDiet() }
        findViewById<Button>(R.id.btn_save_pain).setOnClickListener { onSavePain() }
        findViewById<Button>(R.id.btn_save_sleep).setOnClickListener { onSaveSleep() }
    }

    private fun setupBack() {
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }

    // ── 仪表盘刷新 ────────────────────────────────────────────────────────────

    private fun renderDashboard() {
        // 饮水趋势
        val waterTrend = WaterIntakeStore.last7DaysMl
        // Values and keys come from the same map, so bar i pairs with label i. Each label is the
        // last two characters of its key.
        val waterValues = waterTrend.values.toList()
        val waterLabels = waterTrend.keys.map { it.takeLast(2) }
        val todayMl = WaterIntakeStore.getTodayWaterMl()
        // Counts the days in the trend at or above 1500 ml. The text always shows this count out
        // of 7.
        val daysReached = waterValues.count { it >= WATER_TARGET_ML }
        // Uses integer math and is then clamped: 900 ml gives 900*100/1500 = 60, 1499 gives 99,
        // and 2000 gives 133, clamped to 100.
        val pct = (todayMl * 100 / WATER_TARGET_ML).coerceIn(0, 100)

        findViewById<TextView>(R.id.dw_water_attainment_text).text =
            "今日饮水 ${todayMl}ml / ${WATER_TARGET_ML}ml（完成 $pct% · 本周达标 $daysReached/7 天）"
        findViewById<WaterBarView>(R.id.dw_water_chart)
            .setData(waterValues, waterLabels, waterValues.lastIndex, WATER_TARGET_ML)

        // 疼痛状态角标
        val latestPain = DietStore.getAllPainRecords().firstOrNull()
        // The first entry from getAllPainRecords feeds the badge. With no entries, a neutral chip
        // style and dark text are used.
        val painBadge = findViewById<TextView>(R.id.dw_pain_summary_badge)
        if (latestPain == null) {
            painBadge.text = "疼痛：暂无记录"
            painBadge.setBackgroundResource(R.drawable.bg_status_chip)
            painBadge.setTextColor(ContextCompat.getColor(this, R.color.primary_dark))
        } else {
            val level = latestPain.level
            // These thresholds match the background choice below: 7 and up is high, 4 to 6 is mid,
            // and below 4 is low. For example, level 5 shows "中度 5/10" on bg_risk_mid.
            val tag = when {
                level >= 7 -> "重度"
                level >= 4 -> "中度"
                else -> "轻度"
            }
            painBadge.text = "${latestPain.part} $tag $level/10"
            painBadge.setBackgroundResource(
                when {
                    level >= 7 -> R.drawable.bg_risk_high
                    level >= 4 -> R.drawable.bg_risk_mid
                    else -> R.drawable.bg_risk_low
                }
            )
            painBadge.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
    }

    // ── 保存逻辑 ──────────────────────────────────────────────────────────────

    private fun onSaveDiet() {
        // An index outside the label list maps to "" and stops the save with a toast.
        val meal = mealLabels.getOrElse(mealIndex) { "" }
        val appetite = appetiteLabels.getOrElse(appetiteIndex) { "" }
        if (meal.isEmpty() || appetite.isEmpty()) {
            Toast.makeText(this, R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Blank or non-numeric input becomes 0, so the record saves with no water. Only a parsed
        // negative number such as "-50" is rejected.
        val waterMl = etDietWater.text.toString().trim().toIntOrNull() ?: 0
        if (waterMl < 0) {
            Toast.makeText(this, R.string.diet_water_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        val content = etDietContent.text.toString().trim()
        DietStore.addDietRecord(DietStore.DietRecord(meal = meal, appetite = appetite, content = content, waterMl = waterMl))
        // Water logged with a meal is also added to the daily total, which is why the dashboard is
        // redrawn after saving.
        if (waterMl > 0) {
            WaterIntakeStore.addWater(waterMl)
        }
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        // Inputs are cleared only after a successful save. Chip selections are kept for the next
        // entry.
        etDietContent.setText("")
        etDietWater.setText("")
        renderDashboard()
        renderRecentRecords()
    }

    private fun onSavePain() {
        // getOrElse with index -1 returns null, so saving before any part chip is tapped shows the
        // toast instead.
        val part = painPartLabels.getOrElse(painPartIndex) { null }
        if (part == null) {
            Toast.makeText(this, R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The current seek bar position is stored as the level, which the dashboard badge shows
        // out of 10.
        val level = sbPainLevel.progress
        DietStore.addPainRecord(DietStore.PainRecord(part = part, level = level))
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        renderDashboard()
        renderRecentRecords()
    }

    private fun onSaveSleep() {
        val quality = sleepQualityLabels.getOrElse(sleepQualityIndex) { "" }
        val hours = etSleepHours.text.toString().trim().toFloatOrNull()
        if (quality.isEmpty()) {
            Toast.makeText(this, R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Accepts 0 to 24 inclusive: "7.5" passes, while "25", "-1" or an empty field fail.
        if (hours == null || hours < 0f || hours > 24f) {
            Toast.makeText(this, R.string.diet_sleep_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        DietStore.addSleepRecord(DietStore.SleepRecord(quality = quality, hours = hours))
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        etSleepHours.setText("")
        // Only the recent list is redrawn, since the dashboard shows water and pain but not sleep.
        renderRecentRecords()
    }

    // ── 最近记录 ──────────────────────────────────────────────────────────────

    private fun renderRecentRecords() {
        // Requests 15 recent records. The container is emptied first so that repeated calls after
        // each save do not stack duplicate rows.
        val records = DietStore.getRecentRecords(15)
        llRecentContainer.removeAllViews()

        if (records.isEmpty()) {
            tvRecentEmpty.visibility = View.VISIBLE
            llRecentContainer.visibility = View.GONE
            return
        }

        tvRecentEmpty.visibility = View.GONE
        llRecentContainer.visibility = View.VISIBLE

        // Date reads createdAt as epoch milliseconds, and it is shown as month-day hour:minute in
        // the device locale.
        val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        // Each row is inflated without attaching and then added explicitly, so its layout params
        // come from the container.
        records.forEach { record ->
            val view = layoutInflater.inflate(R.layout.item_diet_recent, llRecentContainer, false)
            view.findViewById<TextView>(R.id.tv_recent_title).text = record.title
            view.findViewById<TextView>(R.id.tv_recent_subtitle).text = record.subtitle
            view.findViewById<TextView>(R.id.tv_recent_time).text = timeFormat.format(Date(record.createdAt))
            llRecentContainer.addView(view)
        }
    }
}
