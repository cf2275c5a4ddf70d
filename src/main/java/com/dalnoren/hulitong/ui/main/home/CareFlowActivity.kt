/*
 * Today's care flows (morning, medication, night, visit): a flow tab shows its checklist, each tick
 * saved at once to CareFlowStore, and a note for the day. An abnormal finding opens
 * AbnormalEventActivity.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CareFlowCatalog
import com.dalnoren.hulitong.util.CareFlowStore

/**
 * All checklist and note state lives in CareFlowStore. This screen keeps only which flow is shown.
 */
class CareFlowActivity : AppCompatActivity() {

    /**
     * Tab view id → flow key, in tab order. The values are the key strings that CareFlowCatalog
     * and CareFlowStore are looked up with.
     */
    private val tabs = linkedMapOf(
        R.id.flow_morning to CareFlowStore.FlowKey.MORNING,
        R.id.flow_medication to CareFlowStore.FlowKey.MEDICATION,
        R.id.flow_night to CareFlowStore.FlowKey.NIGHT,
        R.id.flow_visit to CareFlowStore.FlowKey.VISIT,
    )
    /**
     * The note button and renderSubtitle both act on this key, so showFlow sets it before it
     * renders anything.
     */
    private var flowId = CareFlowStore.FlowKey.MORNING

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_flow)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        // Each tab rebuilds the whole screen for its flow.
        tabs.forEach { (id, key) -> findViewById<View>(id).setOnClickListener { showFlow(key) } }
        findViewById<View>(R.id.btn_save_note).setOnClickListener {
            // Saves the note under the flow now shown. Switching tabs reloads the field from the
            // store, so unsaved text is lost.
            CareFlowStore.saveNote(flowId, findViewById<EditText>(R.id.et_note).text.toString().trim())
            Toast.makeText(this, R.string.care_flow_note_saved, Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.btn_care_flow_abnormal).setOnClickListener {
            startActivity(Intent(this, AbnormalEventActivity::class.java))
        }
        // Always opens on the morning flow. The last tab chosen is not restored.
        showFlow(CareFlowStore.FlowKey.MORNING)
    }

    private fun showFlow(key: String) {
        // An unknown key returns before anything changes, so flowId and the views stay on the
        // previous flow.
        val def = CareFlowCatalog.find(key) ?: return
        flowId = key
        // Marks only the tab whose key matches.
        tabs.forEach { (id, k) -> findViewById<View>(id).isSelected = k == key }
        val state = CareFlowStore.getTodayState(key)
        findViewById<TextView>(R.id.tv_title).setText(def.titleRes)
        renderSubtitle()
        // Replaces whatever is in the note field with today's stored note for this flow.
        findViewById<EditText>(R.id.et_note).setText(state.note)
        val container = findViewById<LinearLayout>(R.id.ll_checklist_container)
        // Old checkboxes are removed, or switching flows would stack one list on another.
        container.removeAllViews()
        def.itemRes.forEachIndexed { index, res ->
            container.addView(CheckBox(this).apply {
                setText(res)
                // Set before the listener is attached, so restoring saved ticks writes nothing
                // back to the store.
                isChecked = index in state.checkedIndices
                // Each change is written at once under the flow key and the item's position. The
                // order of itemRes therefore fixes what each stored index means.
                setOnCheckedChangeListener { _, checked ->
                    CareFlowStore.toggleCheck(key, index, checked)
                    renderSubtitle()
                }
            })
        }
    }

    /**
     * Fills the subtitle format with the flow's subtitle text, today's ticked count and the item
     * total. For example, 2 of 6 ticked passes 2 and 6.
     */
    private fun renderSubtitle() {
        // Does nothing if flowId has no catalog entry.
        val def = CareFlowCatalog.find(flowId) ?: return
        findViewById<TextView>(R.id.tv_subtitle).text = getString(
            R.string.care_flow_subtitle_format,
            getString(def.subtitleRes),
            CareFlowStore.getTodayCheckedCount(flowId),
            CareFlowStore.getFlowItemCount(flowId),
        )
    }
}
