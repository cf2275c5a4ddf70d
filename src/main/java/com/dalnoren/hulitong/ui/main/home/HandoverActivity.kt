/*
 * Shift handover: writes a note (caregiver, key points, follow-up) to HandoverStore and lists the
 * notes, newest first.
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
import com.dalnoren.hulitong.util.HandoverStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps no list state. Each save is followed by a full redraw from HandoverStore.
 */
class HandoverActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_handover)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_save_handover).setOnClickListener { save() }
        render()
    }

    /**
     * Only the key points are required, and isBlank counts text made only of spaces as missing.
     */
    private fun save() {
        val caregiver = findViewById<EditText>(R.id.et_caregiver)
        val keyPoints = findViewById<EditText>(R.id.et_key_points)
        val followup = findViewById<EditText>(R.id.et_followup)
        if (keyPoints.text.isBlank()) {
            Toast.makeText(this, R.string.handover_key_points_required, Toast.LENGTH_SHORT).show()
            return
        }
        HandoverStore.addRecord(
            HandoverStore.HandoverRecord(
                caregiverName = caregiver.text.toString().trim(),
                keyPoints = keyPoints.text.toString().trim(),
                followup = followup.text.toString().trim(),
            )
        )
        // Clears key points and follow-up but keeps the caregiver name, so the next note from the
        // same person needs no retyping.
        keyPoints.setText("")
        followup.setText("")
        Toast.makeText(this, R.string.handover_save_success, Toast.LENGTH_SHORT).show()
        render()
    }

    /**
     * Rebuilds the list in the order HandoverStore returns it.
     */
    private fun render() {
        val container = findViewById<LinearLayout>(R.id.ll_handover_container)
        container.removeAllViews()
        val records = HandoverStore.getAllRecords()
        findViewById<View>(R.id.ll_handover_empty).visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        // Built on each render. It shows month, day, hour and minute with no year, and Date reads
        // createdAt as epoch milliseconds.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        records.forEach { r ->
            val follow = if (r.followup.isNotBlank()) "\n待跟进：${r.followup}" else ""
            container.addView(TextView(this).apply {
                // A blank caregiver name is replaced by a fixed default label.
                text = "${fmt.format(Date(r.createdAt))} · ${r.caregiverName.ifBlank { "当班照护者" }}\n${r.keyPoints}$follow"
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                setBackgroundResource(R.drawable.bg_card_outline)
                // Pixel values, which do not scale with density.
                setPadding(24, 16, 24, 16)
            })
        }
    }
}
