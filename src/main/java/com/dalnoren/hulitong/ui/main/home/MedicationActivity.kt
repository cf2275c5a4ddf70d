/*
 * Manages the medicine orders in MedicineStore: lists them, adds or edits one in a dialog (name,
 * dosage, notes, the day periods it is taken in) and deletes one after a confirmation.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.MedicineStore

/**
 * Every change goes straight to MedicineStore and is followed by a full render, so the rows always
 * mirror the store.
 */
class MedicationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medication)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.med_add_btn).setOnClickListener { showEditDialog(null) }
        render()
    }

    /**
     * Rebuilds all rows. Each row's edit and delete buttons capture that row's item.
     */
    private fun render() {
        val container = findViewById<LinearLayout>(R.id.med_period_sections)
        container.removeAllViews()
        val meds = MedicineStore.getMedicineList()
        // The empty box shows only when there are no medicines.
        findViewById<View>(R.id.med_empty_box).visibility = if (meds.isEmpty()) View.VISIBLE else View.GONE
        meds.forEach { med ->
            val row = layoutInflater.inflate(R.layout.item_med_row, container, false)
            row.findViewById<TextView>(R.id.med_row_name).text = med.name
            row.findViewById<TextView>(R.id.med_row_dosage).text = med.dosage
            // Periods are shown in the order periods() returns them, separated by slashes.
            row.findViewById<TextView>(R.id.med_row_periods).text = med.periods().joinToString(" / ")
            row.findViewById<View>(R.id.med_row_edit).setOnClickListener { showEditDialog(med) }
            row.findViewById<View>(R.id.med_row_delete).setOnClickListener {
                // Deleting waits for the confirmation and goes by the item's id, then redraws.
                AlertDialog.Builder(this)
                    .setTitle(R.string.med_delete_confirm_title)
                    .setMessage(R.string.med_delete_confirm_msg)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        MedicineStore.deleteMedicine(med.id)
                        render()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            container.addView(row)
        }
    }

    /**
     * A null med means adding. Otherwise every field and box starts from that item.
     */
    private fun showEditDialog(med: MedicineStore.MedicineItem?) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        val etName = EditText(this).apply { setHint(R.string.med_field_name_hint); setText(med?.name.orEmpty()) }
        val etDosage = EditText(this).apply { setHint(R.string.med_field_dosage_hint); setText(med?.dosage.orEmpty()) }
        val etNotes = EditText(this).apply { setHint(R.string.med_field_notes_hint); setText(med?.notes.orEmpty()) }
        // One box per PERIODS entry. A box's text is the period string itself and is read back on
        // save, so stored periods are always PERIODS entries. The == true also makes a null med
        // leave every box unticked.
        val boxes = MedicineStore.PERIODS.map { p ->
            CheckBox(this).apply { text = p; isChecked = med?.periods()?.contains(p) == true }
        }
        listOf(etName, etDosage, etNotes).forEach { form.addView(it) }
        boxes.forEach { form.addView(it) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (med == null) R.string.med_add_title else R.string.med_edit_title)
            .setView(form)
            .setPositiveButton(R.string.common_save, null)
            .setNegativeButton(R.string.common_cancel, null)
            .show()
        // Set here so that a failed check keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Name is trimmed, so a name made only of spaces counts as empty.
            val name = etName.text.toString().trim()
            // Periods come out in PERIODS order whatever order they were ticked in. Ticking B then
            // A, with A listed first, saves "A,B".
            val periods = boxes.filter { it.isChecked }.map { it.text.toString() }
            when {
                // Name is checked before periods, so only one toast shows. Dosage and notes may be
                // empty.
                name.isEmpty() -> Toast.makeText(this, R.string.med_validation_name, Toast.LENGTH_SHORT).show()
                periods.isEmpty() -> Toast.makeText(this, R.string.med_validation_period, Toast.LENGTH_SHORT).show()
                else -> {
                    // Editing copies the existing item, keeping its id and any field this form
                    // does not touch. Adding starts from a new item built with only the name, and
                    // the copy fills in the rest.
                    val base = med ?: MedicineStore.MedicineItem(name = name)
                    // The store receives the finished item. Whether it is added or replaced is
                    // decided there.
                    MedicineStore.saveMedicine(
                        base.copy(
                            name = name,
                            dosage = etDosage.text.toString().trim(),
                            notes = etNotes.text.toString().trim(),
                            periodText = periods.joinToString(","),
                        )
                    )
                    Toast.makeText(this, R.string.med_saved_toast, Toast.LENGTH_SHORT).show()
                    // Dismissed only after a successful save.
                    dialog.dismiss()
                    render()
                }
            }
        }
    }
}
