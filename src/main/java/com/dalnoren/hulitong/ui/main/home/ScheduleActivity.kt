/*
 * Caregiver shifts: the add form (date, day or night shift, caregiver, note) folds open from its
 * toggle; saved shifts are listed by date and deleted with a long press.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.ScheduleStore

/**
 * Its date check is also used by AppointmentActivity, and the list is always rebuilt from
 * ScheduleStore.
 */
class ScheduleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        val card = findViewById<View>(R.id.schedule_add_card)
        val toggle = findViewById<TextView>(R.id.schedule_btn_toggle)
        toggle.setOnClickListener {
            // Anything but VISIBLE counts as closed, as in AppointmentActivity.
            val open = card.visibility != View.VISIBLE
            card.visibility = if (open) View.VISIBLE else View.GONE
            toggle.setText(if (open) R.string.schedule_toggle_collapse else R.string.schedule_toggle_expand)
        }
        findViewById<View>(R.id.btn_save_schedule).setOnClickListener { save() }
        render()
    }

    /**
     * The date must be present and well shaped. Caregiver and note may be empty.
     */
    private fun save() {
        val date = findViewById<EditText>(R.id.et_date).text.toString().trim()
        if (date.isEmpty()) {
            Toast.makeText(this, R.string.schedule_toast_date_required, Toast.LENGTH_SHORT).show()
            return
        }
        // The whole string must match, so leading or trailing text after trimming fails.
        if (!DATE_PATTERN.matches(date)) {
            Toast.makeText(this, R.string.schedule_toast_date_format, Toast.LENGTH_SHORT).show()
            return
        }
        // The shift row's choices are android.R.id.button1 (day) and button2 (night).
        val night = findViewById<RadioGroup>(R.id.schedule_shift_row).checkedRadioButtonId == android.R.id.button2
        // Night is stored only when button2 is checked. No selection (-1) or any other id saves
        // the day shift. The shift is stored as the resolved string, in the app's current
        // language.
        ScheduleStore.addSchedule(
            ScheduleStore.ScheduleItem(
                date = date,
                shift = getString(if (night) R.string.schedule_shift_night else R.string.schedule_shift_day),
                caregiverName = findViewById<EditText>(R.id.et_caregiver_name).text.toString().trim(),
                note = findViewById<EditText>(R.id.et_note).text.toString().trim(),
            )
        )
        Toast.makeText(this, R.string.schedule_toast_saved, Toast.LENGTH_SHORT).show()
        // Rebuilds the list so the new shift appears. The form keeps its text.
        render()
    }

    /**
     * Rows follow the order that getAllSchedules returns.
     */
    private fun render() {
        val container = findViewById<LinearLayout>(R.id.ll_schedule_container)
        container.removeAllViews()
        val list = ScheduleStore.getAllSchedules()
        findViewById<View>(R.id.ll_schedule_empty).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        list.forEach { s ->
            container.addView(TextView(this).apply {
                // The note is wrapped in full-width brackets only when it has text.
                val note = if (s.note.isNotBlank()) "（${s.note}）" else ""
                // A blank caregiver name still leaves its separator, so the row ends in a dot and
                // a space.
                text = "${s.date} · ${s.shift} · ${s.caregiverName}$note"
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                setPadding(0, 12, 0, 12)
                // A long press deletes the shift at once, with no confirmation. Returning true
                // consumes the press, so no click follows it.
                setOnLongClickListener {
                    ScheduleStore.deleteSchedule(s.id)
                    render()
                    true
                }
            })
        }
    }

    /**
     * Public so that AppointmentActivity checks dates with the same pattern.
     */
    companion object {
        /**
         * Checks only the layout of four digits, dash, two digits, dash, two digits, not whether
         * the date exists.
         */
        val DATE_PATTERN = Regex("""\d{4}-\d{2}-\d{2}""")
    }
}
