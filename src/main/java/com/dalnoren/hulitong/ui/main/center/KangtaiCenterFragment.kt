/*
 * Builds the settings tab: an elder profile card with an SOS contact, shortcut cards, preference
 * rows, data and account rows, and an about section. onViewCreated sets every click listener once
 * and then calls refreshData, which onResume calls again, so the profile card, the
 * next-appointment line and the account area are redrawn from ProfileStore, AppointmentStore and
 * UserPrefs whenever the fragment resumes. Preference rows read and write string and boolean keys
 * in MMKVStore. bindRow and bindSwitch are shared helpers that fill in a row's title, value,
 * chevron and listener. Dialog callbacks first save the chosen value and then update only the
 * affected row through updateRowValue.
 */
package com.dalnoren.hulitong.ui.main.center

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.App
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.login.LoginActivity
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.AppointmentActivity
import com.dalnoren.hulitong.ui.main.home.ClinicalGuardActivity
import com.dalnoren.hulitong.ui.main.home.EmergencyContactActivity
import com.dalnoren.hulitong.ui.main.home.MedicalSummaryActivity
import com.dalnoren.hulitong.ui.main.home.WeeklyReportActivity
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.ui.profile.ProfileViewActivity
import com.dalnoren.hulitong.ui.settings.AboutAppActivity
import com.dalnoren.hulitong.ui.settings.FeedbackDialogHelper
import com.dalnoren.hulitong.ui.settings.SettingsActivity
import com.dalnoren.hulitong.ui.webview.WebViewActivity
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.AppointmentStore
import com.dalnoren.hulitong.util.MMKVStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.SeedStore
import com.dalnoren.hulitong.util.UserPrefs
import java.util.Calendar
import java.util.Locale

/**
 * 「设置」页 —— 长者档案卡、功能入口、偏好设置、数据与账号、关于
 */
class KangtaiCenterFragment : Fragment(), Refreshable {

    /**
     * These are the storage keys and value codes for preferences. The theme and font codes are
     * what MMKVStore keeps. The labels the user sees come from string resources through
     * themeDisplay and fontDisplay.
     */
    companion object {
        private const val KEY_REMINDER_TIME = "reminder_time"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_FONT_SIZE = "font_size"
        private const val KEY_ALERT_ABNORMAL = "abnormal_alert"
        private const val KEY_ALERT_MED = "medication_alert"

        private const val THEME_SYSTEM = "system"
        private const val THEME_LIGHT = "light"
        private const val THEME_DARK = "dark"

        private const val FONT_NORMAL = "normal"
        private const val FONT_LARGE = "large"
        private const val FONT_XLARGE = "xlarge"

        /**
         * Used as the row value and as the picker's start time when nothing has been saved, so a
         * fresh install opens the time picker at 09:00.
         */
        private const val DEFAULT_REMINDER_TIME = "09:00"
    }

    /**
     * TabFragmentShell wraps the tab layout with the tab background. Every kc_* and cfg_* id
     * looked up later must exist inside this wrapped layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = TabFragmentShell.inflateWrapped(
        inflater, container,
        R.layout.fragment_kangtai_center,
        R.drawable.bg_tab_settings
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TabFragmentShell.attachPromo(
            view, R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title, R.string.tab_promo_mine_subtitle
        )

        // ① Hero 长者卡：整体跳转档案
        view.findViewById<View>(R.id.kc_btn_profile).setOnClickListener {
            // The target screen is chosen when the card is clicked, not when the listener is set.
            // A profile completed after this view was created therefore opens the view screen
            // instead of setup.
            startActivity(
                Intent(
                    requireContext(),
                    if (ProfileStore.isProfileFilled()) ProfileViewActivity::class.java
                    else ProfileSetupActivity::class.java
                )
            )
        }
        // ① SOS 卡：跳转紧急联系人
        view.findViewById<View>(R.id.kc_btn_sos_card).setOnClickListener {
            startActivity(Intent(requireContext(), EmergencyContactActivity::class.java))
        }

        // ② 4 项功能卡
        view.findViewById<View>(R.id.kc_action_appt).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentActivity::class.java))
        }
        view.findViewById<View>(R.id.kc_action_summary).setOnClickListener {
            startActivity(Intent(requireContext(), MedicalSummaryActivity::class.java))
        }
        view.findViewById<View>(R.id.kc_action_weekly).setOnClickListener {
            startActivity(Intent(requireContext(), WeeklyReportActivity::class.java))
        }
        view.findViewById<View>(R.id.kc_action_guard).setOnClickListener {
            startActivity(Intent(requireContext(), ClinicalGuardActivity::class.java))
        }

        // These rows take their initial values from storage only here. Later changes reach them
        // through updateRowValue in the dialog callbacks, not by binding again.
        bindPreferenceRows(view)
        bindDataRows(view)
        bindAboutRows(view)

        // Runs here and again in onResume. This call fills the view before the fragment resumes,
        // and the onResume call picks up edits made in activities launched from this tab.
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        // view is null before onCreateView and after onDestroyView, so a refresh outside that
        // window does nothing instead of touching missing views.
        val root = view ?: return
        renderProfileCard(root)
        renderNextAppointment(root)
        bindAccount(root)
    }

    // ────────────────────────────────────────────────────────────────
    // Hero 长者卡：头像 + 姓名 + 年龄性别血型 + 病史过敏 chip + SOS
    // ────────────────────────────────────────────────────────────────

    private fun renderProfileCard(root: View) {
        val nameTv = root.findViewById<TextView>(R.id.kc_elder_name)
        val avatarTv = root.findViewById<TextView>(R.id.kc_avatar)
        val metaTv = root.findViewById<TextView>(R.id.kc_elder_meta)
        val tagsRow = root.findViewById<LinearLayout>(R.id.kc_tags_row)
        val sosTv = root.findViewById<TextView>(R.id.kc_sos_contact_text)
        val sosCallBtn = root.findViewById<View>(R.id.kc_btn_sos_call)
        // Chips are rebuilt on every render. Clearing the row first stops repeated refreshes from
        // adding duplicate chips.
        tagsRow.removeAllViews()
        // For an unfilled profile, the default nickname and its first character stand in for name
        // and avatar, a hint replaces the meta line, and no chips are added.
        if (!ProfileStore.isProfileFilled()) {
            val def = getString(R.string.cfg_default_nick)
            nameTv.text = def
            avatarTv.text = def.take(1)
            metaTv.text = "点击右侧「档案管理」完善长者血型、病史与过敏史"
        } else {
            // Each field falls back on its own. A filled profile with an empty name still shows
            // the default nickname, and a blank age, gender or blood type shows a dash in its
            // slot.
            val name = ProfileStore.name.ifBlank { getString(R.string.cfg_default_nick) }
            nameTv.text = name
            avatarTv.text = name.take(1)
            val age = ProfileStore.age.ifBlank { "—" }
            val gender = ProfileStore.gender.ifBlank { "—" }
            val blood = ProfileStore.bloodType.ifBlank { "—" }
            metaTv.text = "${age}岁 · $gender · ${blood}血型"

            // 慢病 + 过敏 chip 行（≤4 个）
            val diseases = ProfileStore.medicalHistory
                .split("、", ",", "，", " ").map { it.trim() }.filter { it.isNotEmpty() }.take(2)
            // Each field is split on the enumeration comma, the ASCII comma, the full-width comma
            // and spaces, then trimmed with empty pieces dropped, and only the first two are kept.
            // A history of "A、B、C" plus allergy "D" gives three chips: A and B as disease chips,
            // then D as an allergy chip.
            val allergies = ProfileStore.allergies
                .split("、", ",", "，", " ").map { it.trim() }.filter { it.isNotEmpty() }.take(2)
            val chips = diseases.map { "慢病：$it" } + allergies.map { "过敏：$it" }
            for (t in chips) {
                // Chips are created in code, and padding and margin go through dp() so their
                // spacing scales with screen density. marginEnd separates neighbouring chips in
                // the horizontal row.
                val tv = TextView(requireContext()).apply {
                    text = t
                    textSize = 11f
                    gravity = Gravity.CENTER
                    setPadding(dp(8), dp(3), dp(8), dp(3))
                    setBackgroundResource(R.drawable.bg_status_chip)
                    setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
                    val lp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    lp.marginEnd = dp(6)
                    layoutParams = lp
                }
                tagsRow.addView(tv)
            }
        }
        // SOS 联系人：取档案的联系人 1
        val cName = ProfileStore.contact1Name
        // The SOS area reads contact 1 whether or not isProfileFilled is true, so a saved phone
        // number shows even on an incomplete profile.
        val cRel = ProfileStore.contact1Relation
        val cPhone = ProfileStore.contact1Phone
        // Only the phone number decides which state is shown. Name and relation are optional
        // decoration.
        if (cPhone.isBlank()) {
            sosTv.text = "尚未绑定紧急联系人，点击档案完善"
            sosCallBtn.visibility = View.GONE
        } else {
            // Blank parts are removed before joining, so no stray separator appears. With only a
            // relation the text is "relation  phone", and with both parts it is "name·relation
            // phone".
            val who = listOf(cName, cRel).filter { it.isNotBlank() }.joinToString("·")
            sosTv.text = "$who  $cPhone"
            sosCallBtn.visibility = View.VISIBLE
            // The listener is replaced on every refresh, so it always dials the phone number read
            // in this pass.
            sosCallBtn.setOnClickListener {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cPhone"))
                startActivity(i)
            }
        }
    }

    // ────────────────────────────────────────────────────────────────
    // 「近期复诊」一行
    // ────────────────────────────────────────────────────────────────

    private fun renderNextAppointment(root: View) {
        // Only the first entry of AppointmentStore.pending is shown. The order of that list
        // decides which visit counts as next.
        val next = AppointmentStore.pending.firstOrNull()
        val tv = root.findViewById<TextView>(R.id.kc_next_appt)
        tv.text = if (next == null) {
            "暂无待复诊安排 · 可前往「复诊预约」登记随访计划"
        } else {
            // The day count maps to a word: 0 reads as today and 1 as tomorrow. Any other value n
            // is shown as "n天后", so 5 gives "5天后", followed by the date, hospital and department.
            val days = AppointmentStore.daysDiff(next.date)
            val rel = when {
                days == 0 -> "今天"
                days == 1 -> "明天"
                else -> "${days}天后"
            }
            "近期复诊：$rel（${next.date}） · ${next.hospital} ${next.department}".trim()
        }
    }

    // ────────────────────────────────────────────────────────────────
    // 账号区
    // ────────────────────────────────────────────────────────────────

    private fun bindAccount(root: View) {
        val nick = root.findViewById<TextView>(R.id.kc_account_nick)
        val sub = root.findViewById<TextView>(R.id.kc_account_sub)
        val btn = root.findViewById<Button>(R.id.kc_account_btn)
        val logoutRow = root.findViewById<View>(R.id.cfg_row_logout)
        // The account area has two states. The action button is rebound on each refresh, so it
        // opens account settings when logged in and the login screen when not.
        if (UserPrefs.isLoggedIn()) {
            nick.text = UserPrefs.nickname.ifBlank { getString(R.string.cfg_default_nick) }
            // The stored phone number goes through UserPrefs.maskPhone before it is placed into
            // the format string.
            sub.text = getString(R.string.cfg_account_phone_fmt, UserPrefs.maskPhone(UserPrefs.userPhone))
            btn.setText(R.string.cfg_account_manage)
            btn.setOnClickListener {
                startActivity(Intent(requireContext(), SettingsActivity::class.java))
            }
            // The logout row's click handler is bound once in bindDataRows. Only its visibility
            // follows login state here.
            logoutRow.visibility = View.VISIBLE
        } else {
            nick.text = getString(R.string.cfg_default_nick)
            sub.text = getString(R.string.cfg_account_phone_none)
            btn.setText(R.string.cfg_account_login)
            btn.setOnClickListener {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
            logoutRow.visibility = View.GONE
        }
    }

    // ────────────────────────────────────────────────────────────────
    // 偏好设置
    // ────────────────────────────────────────────────────────────────

    private fun bindPreferenceRows(root: View) {
        val reminderRow = root.findViewById<View>(R.id.cfg_row_reminder_time)
        bindRow(reminderRow, getString(R.string.cfg_pref_reminder_time),
            MMKVStore.getString(KEY_REMINDER_TIME, DEFAULT_REMINDER_TIME)) {
            // The saved time is read again at click time, so after an earlier edit the picker
            // opens at the newest value rather than the one shown when the row was bound.
            showTimePicker(MMKVStore.getString(KEY_REMINDER_TIME, DEFAULT_REMINDER_TIME)) { picked ->
                MMKVStore.putString(KEY_REMINDER_TIME, picked)
                // The value is saved first and then only the row's value text is updated. The
                // row's title and listener stay as bound.
                updateRowValue(reminderRow, picked)
            }
        }

        val themeRow = root.findViewById<View>(R.id.cfg_row_theme)
        bindRow(themeRow, getString(R.string.cfg_pref_theme),
            themeDisplay(MMKVStore.getString(KEY_THEME_MODE, THEME_SYSTEM))) {
            val options = arrayOf(
                getString(R.string.cfg_pref_theme_system),
                getString(R.string.cfg_pref_theme_light),
                getString(R.string.cfg_pref_theme_dark)
            )
            // keys and options line up by index, and the picker returns an index, so both arrays
            // must keep the same order.
            val keys = arrayOf(THEME_SYSTEM, THEME_LIGHT, THEME_DARK)
            showPicker(getString(R.string.cfg_pref_theme), options) { idx ->
                MMKVStore.putString(KEY_THEME_MODE, keys[idx])
                updateRowValue(themeRow, themeDisplay(keys[idx]))
                // Called only after the new mode has been written to MMKVStore.
                App.applySavedThemeMode()
            }
        }

        val fontRow = root.findViewById<View>(R.id.cfg_row_font)
        bindRow(fontRow, getString(R.string.cfg_pref_font),
            fontDisplay(MMKVStore.getString(KEY_FONT_SIZE, FONT_NORMAL))) {
            val options = arrayOf(
                getString(R.string.cfg_pref_font_normal),
                getString(R.string.cfg_pref_font_large),
                getString(R.string.cfg_pref_font_xlarge)
            )
            val keys = arrayOf(FONT_NORMAL, FONT_LARGE, FONT_XLARGE)
            // The font choice is only stored and shown in the row. Nothing in this fragment
            // applies the new size.
            showPicker(getString(R.string.cfg_pref_font), options) { idx ->
                MMKVStore.putString(KEY_FONT_SIZE, keys[idx])
                updateRowValue(fontRow, fontDisplay(keys[idx]))
            }
        }

        // Both alert switches default to on when their key has never been written. Each toggle
        // writes the new state straight to storage.
        bindSwitch(root.findViewById(R.id.cfg_row_alert_abnormal),
            getString(R.string.cfg_pref_alert_abnormal),
            MMKVStore.getBoolean(KEY_ALERT_ABNORMAL, true)) { MMKVStore.putBoolean(KEY_ALERT_ABNORMAL, it) }
        bindSwitch(root.findViewById(R.id.cfg_row_alert_med),
            getString(R.string.cfg_pref_alert_med),
            MMKVStore.getBoolean(KEY_ALERT_MED, true)) { MMKVStore.putBoolean(KEY_ALERT_MED, it) }
    }

    private fun bindDataRows(root: View) {
        val clearRow = root.findViewById<View>(R.id.cfg_row_clear)
        // A null value hides the value text, leaving just the title and chevron.
        bindRow(clearRow, getString(R.string.cfg_data_clear), null) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.cfg_data_clear_confirm_title)
                .setMessage(R.string.cfg_data_clear_confirm_msg)
                .setPositiveButton(R.string.cfg_data_clear_confirm_ok) { _, _ ->
                    MMKVStore.clear()
                    // Storage is wiped before SeedStore runs, so seeding sees the emptied stores.
                    // The other tabs are then refreshed through MainActivity when the host is one.
                    UserPrefs.clear()
                    SeedStore.seedAllIfNeeded(requireContext().applicationContext)
                    (activity as? MainActivity)?.refreshAllTabs()
                    Toast.makeText(requireContext(),
                        R.string.cfg_data_clear_toast, Toast.LENGTH_SHORT).show()
                    // Redraws the profile card, appointment line and account area from the cleared
                    // and reseeded data, rebinds the preference rows and applies the default theme.
                    refreshData()
                    bindPreferenceRows(requireView())
                    App.applySavedThemeMode()
                }
                .setNegativeButton(R.string.cfg_logout_confirm_cancel, null)
                .show()
        }

        val logoutRow = root.findViewById<View>(R.id.cfg_row_logout)
        // The logout row shows no chevron. Its visibility is controlled by bindAccount.
        bindRow(logoutRow, getString(R.string.cfg_account_logout), null, showChevron = false) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.cfg_logout_confirm_title)
                .setMessage(R.string.cfg_logout_confirm_msg)
                .setPositiveButton(R.string.cfg_logout_confirm_ok) { _, _ ->
                    UserPrefs.clear()
                    Toast.makeText(requireContext(),
                        R.string.login_logout_toast, Toast.LENGTH_SHORT).show()
                    // Logout clears only UserPrefs, so only the account area is rebound and the
                    // profile and appointment sections are left alone.
                    bindAccount(root)
                }
                .setNegativeButton(R.string.cfg_logout_confirm_cancel, null)
                .show()
        }
    }

    private fun bindAboutRows(root: View) {
        // 关于应用 (AboutAppActivity)
        bindRow(root.findViewById(R.id.cfg_row_about), getString(R.string.cfg_about_app), null) {
            startActivity(Intent(requireContext(), AboutAppActivity::class.java))
        }

        // 隐私政策
        bindRow(root.findViewById(R.id.cfg_row_privacy), getString(R.string.cfg_about_privacy), null) {
            // The privacy policy and user agreement pages open in the in-app WebViewActivity with
            // a localized title.
            WebViewActivity.start(
                requireContext(),
                "https://api.agreements.example/agreement/APP_ID_PLACEHOLDER/privacy",
                getString(R.string.privacy_policy_title)
            )
        }

        // 用户协议
        bindRow(root.findViewById(R.id.cfg_row_agreement), getString(R.string.cfg_about_agreement), null) {
            WebViewActivity.start(
                requireContext(),
                "https://api.agreements.example/agreement/APP_ID_PLACEHOLDER/user",
                getString(R.string.user_agreement_title)
            )
        }

        // 意见反馈：右侧说明文字为空时不显示
        val feedbackValue = ""

        // ifEmpty turns an empty string into null, which makes bindRow hide the value text for
        // this row.
        bindRow(
            root.findViewById(R.id.cfg_row_feedback),
            getString(R.string.cfg_about_feedback),
            feedbackValue.ifEmpty { null }
        ) {
            FeedbackDialogHelper.show(requireContext())
        }

        // 版本号
        bindRow(
            root.findViewById(R.id.cfg_row_version),
            getString(R.string.cfg_about_version),
            getString(R.string.settings_version_format, getAppVersion()),
            showChevron = false
        )
    }

    // ────────────────────────────────────────────────────────────────
    // 通用绑定
    // ────────────────────────────────────────────────────────────────

    private fun getAppVersion(): String =
        try {
            // A failed lookup or a null versionName yields an empty string, so the version row
            // still renders its format string.
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)?.versionName ?: ""
        } catch (_: Exception) {
            ""
        }

    /**
     * This is the common binder for title/value/chevron rows. Because the function returns
     * nothing, callers keep their own row reference for later updateRowValue calls.
     */
    private fun bindRow(
        row: View,
        title: String,
        value: String?,
        showChevron: Boolean = true,
        onClick: ((View) -> Unit)? = null
    ) {
        row.findViewById<TextView>(R.id.settings_row_title).text = title
        val valueTv = row.findViewById<TextView>(R.id.settings_row_value)
        // Both null and "" hide the value text. updateRowValue makes it visible again once a value
        // is chosen.
        if (!value.isNullOrEmpty()) {
            valueTv.visibility = View.VISIBLE
            valueTv.text = value
        } else {
            valueTv.visibility = View.GONE
        }
        row.findViewById<View>(R.id.settings_row_chevron).visibility =
            if (showChevron) View.VISIBLE else View.GONE
        // With no onClick, any earlier listener is removed and the row is made non-clickable, so
        // rows such as version stay inert.
        if (onClick != null) {
            row.setOnClickListener { onClick(row) }
            row.isClickable = true
        } else {
            row.setOnClickListener(null)
            row.isClickable = false
        }
    }

    private fun updateRowValue(row: View, value: String) {
        val valueTv = row.findViewById<TextView>(R.id.settings_row_value)
        // Forced visible because the row may have been bound with an empty value that bindRow hid.
        valueTv.visibility = View.VISIBLE
        valueTv.text = value
    }

    private fun bindSwitch(
        row: View,
        title: String,
        initialChecked: Boolean,
        onChange: (Boolean) -> Unit
    ) {
        row.findViewById<TextView>(R.id.settings_switch_title).text = title
        val sw = row.findViewById<SwitchCompat>(R.id.settings_switch_toggle)
        // The listener is detached before isChecked is set, so applying the stored state does not
        // call onChange and write it back. The listener is attached again afterwards.
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = initialChecked
        sw.setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
    }

    private fun showTimePicker(current: String, onPicked: (String) -> Unit) {
        val parts = current.split(":")
        // Expects an "HH:mm" string. A missing or non-numeric part falls back to the current
        // clock, so "9:5" opens at 9:05 and "abc" opens at the current hour and minute.
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.MINUTE)
        TimePickerDialog(
            requireContext(),
            { _, h, m ->
                val text = String.format(Locale.US, "%02d:%02d", h, m)
                onPicked(text)
            },
            hour, minute, true
        ).show()
    }

    /**
     * setItems closes the dialog on tap and passes the tapped position as the index into the
     * caller's keys array.
     */
    private fun showPicker(title: String, items: Array<String>, onPicked: (Int) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setItems(items) { _, which -> onPicked(which) }
            .show()
    }

    /**
     * Any code other than light or dark, including an unknown one, is shown as the system label.
     */
    private fun themeDisplay(mode: String): String = when (mode) {
        THEME_LIGHT -> getString(R.string.cfg_pref_theme_light)
        THEME_DARK -> getString(R.string.cfg_pref_theme_dark)
        else -> getString(R.string.cfg_pref_theme_system)
    }

    /**
     * Any code other than large or xlarge is shown as the normal size label.
     */
    private fun fontDisplay(size: String): String = when (size) {
        FONT_LARGE -> getString(R.string.cfg_pref_font_large)
        FONT_XLARGE -> getString(R.string.cfg_pref_font_xlarge)
        else -> getString(R.string.cfg_pref_font_normal)
    }

    /**
     * The result is truncated, not rounded: 8 at density 2.75 gives 22.0, so 22 px, and 3 at
     * density 1.5 gives 4.5, so 4 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
