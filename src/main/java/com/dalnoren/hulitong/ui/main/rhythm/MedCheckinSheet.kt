/*
 * The medicine check-in sheet: pick a day (today or one of the two before), tick what was taken in
 * each of the medicine's periods, and save to MedicineStore. Saving posts the fragment result
 * "quick_entry_changed" so the host tab redraws.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.MedicineStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MedCheckinSheet : DialogFragment() {

    private var date: String = dayKey(0)
    /** (medicineId, period) → ticked, for the shown day. */
    private val ticks = linkedMapOf<Pair<String, String>, Boolean>()

    fun show(manager: FragmentManager) = show(manager, TAG)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_med_checkin, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.sheet_save).setOnClickListener {
            ticks.forEach { (slot, checked) -> MedicineStore.setChecked(date, slot.first, slot.second, checked) }
            parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle())
            dismiss()
        }
        render(view)
    }

    private fun render(root: View) {
        val chips = root.findViewById<LinearLayout>(R.id.sheet_date_chips)
        chips.removeAllViews()
        (0 downTo -2).map { dayKey(it) }.forEach { key ->
            chips.addView(TextView(requireContext()).apply {
                text = key.takeLast(5)
                setPadding(24, 8, 24, 8)
                setBackgroundResource(R.drawable.bg_chip_records)
                setTextColor(ContextCompat.getColorStateList(context, R.color.chip_records_text))
                isSelected = key == date
                setOnClickListener {
                    date = key
                    render(root)
                }
            })
        }
        val content = root.findViewById<LinearLayout>(R.id.sheet_content)
        content.removeAllViews()
        ticks.clear()
        MedicineStore.getMedicineList().forEach { med ->
            val row = layoutInflater.inflate(R.layout.item_medicine_checkin, content, false)
            row.findViewById<TextView>(R.id.medicine_name).text = med.name
            row.findViewById<TextView>(R.id.medicine_dosage).text = med.dosage
            val boxes = row.findViewById<LinearLayout>(R.id.checkbox_container)
            med.periods().forEach { period ->
                val key = med.id to period
                ticks[key] = MedicineStore.isChecked(date, med.id, period)
                boxes.addView(CheckBox(requireContext()).apply {
                    text = period
                    isChecked = ticks[key] == true
                    setOnCheckedChangeListener { _, checked -> ticks[key] = checked }
                })
            }
            content.addView(row)
        }
    }

    private companion object {
        const val TAG = "MedCheckinSheet"
        const val RESULT_KEY = "quick_entry_changed"

        fun dayKey(offset: Int): String {
            val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
            return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
        }
    }
}
