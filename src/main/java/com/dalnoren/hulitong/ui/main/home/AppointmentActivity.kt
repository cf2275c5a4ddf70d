/*
 * Follow-up visits: the add form (date, hospital, department, doctor, notes) folds open from its
 * toggle; visits still to come and past visits are listed apart.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AppointmentStore

/**
 * Keeps no list state of its own. Every render reads the pending and past lists again from
 * AppointmentStore.
 */
class AppointmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        val card = findViewById<View>(R.id.appointment_add_card)
        val toggle = findViewById<TextView>(R.id.appointment_btn_toggle)
        toggle.setOnClickListener {
            // The card's own visibility is the only fold state. Anything but VISIBLE, INVISIBLE
            // included, counts as closed, so a tap opens it and shows the collapse label.
            val open = card.visibility != View.VISIBLE
            card.visibility = if (open) View.VISIBLE else View.GONE
            toggle.setText(if (open) R.string.appointment_toggle_collapse else R.string.appointment_toggle_expand)
        }
        findViewById<View>(R.id.btn_save_appointment).setOnClickListener { save() }
        render()
    }

    /**
     * Trims, so a field holding only spaces is saved as an empty string.
     */
    private fun field(id: Int): String = findViewById<EditText>(id).text.toString().trim()

    /**
     * Only the date is checked: first that it is present, then its shape. Hospital, department,
     * doctor and notes may all be empty, and the form keeps its text after saving.
     */
    private fun save() {
        val date = field(R.id.et_date)
        if (date.isEmpty()) {
            Toast.makeText(this, R.string.appointment_toast_date_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Reuses the pattern from ScheduleActivity, which checks only the digit layout
        // four-dash-two-dash-two across the whole string. A date typed with slashes or a one-digit
        // month is refused.
        if (!ScheduleActivity.DATE_PATTERN.matches(date)) {
            Toast.makeText(this, R.string.appointment_toast_date_format, Toast.LENGTH_SHORT).show()
            return
        }
        AppointmentStore.add(
            AppointmentStore.Appointment(
                date = date,
                hospital = field(R.id.et_hospital),
                department = field(R.id.et_department),
                doctor = field(R.id.et_doctor),
                notes = field(R.id.et_notes),
            )
        )
        Toast.makeText(this, R.string.appointment_toast_saved, Toast.LENGTH_SHORT).show()
        // Rebuilds both lists, so the new visit appears under pending or past, whichever the store
        // puts it in.
        render()
    }

    private fun render() {
        val pending = AppointmentStore.pending
        val past = AppointmentStore.past
        // The empty hint shows only when both lists are empty.
        findViewById<View>(R.id.ll_appointment_empty).visibility =
            if (pending.isEmpty() && past.isEmpty()) View.VISIBLE else View.GONE
        fill(findViewById(R.id.ll_pending_container), pending)
        fill(findViewById(R.id.ll_past_container), past)
    }

    /**
     * Clears the container first, so repeated renders never pile up duplicate rows.
     */
    private fun fill(container: LinearLayout, list: List<AppointmentStore.Appointment>) {
        container.removeAllViews()
        list.forEach { a ->
            val days = AppointmentStore.daysDiff(a.date)
            val rel = when {
                days == 0 -> getString(R.string.appointment_days_later_today)
                days == 1 -> getString(R.string.appointment_days_later_tomorrow)
                days > 1 -> getString(R.string.appointment_days_later, days)
                else -> getString(R.string.appointment_days_ago, -days)
            }
            container.addView(TextView(this).apply {
                // trim only cuts the ends. If hospital, department and doctor are all empty, the
                // text ends in a dot and three spaces, and trim leaves it ending in the dot. If
                // only the department is empty, two spaces stay between the hospital and the
                // doctor.
                text = "${a.date}（$rel） · ${a.hospital} ${a.department} ${a.doctor}".trim()
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                // setPadding takes raw pixels, so the gap changes with screen density.
                setPadding(0, 12, 0, 12)
            })
        }
    }
}
