/*
 * Binds recorded blood-pressure and glucose readings into RecyclerView rows, with ListAdapter
 * diffing submitted lists by id and then by equality. Each bind builds a ClinicalGuardEngine
 * sample from the item and checks it against the adapter's current thresholds. That one result
 * sets the row tint, value colour, icon colour and badge visibility. Thresholds are read from
 * ClinicalGuardStore when the adapter is created and replaced only through updateThresholds, which
 * rebinds every row. Deletion is handed back to the caller through onDelete.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.ClinicalGuardEngine
import com.dalnoren.hulitong.util.ClinicalGuardStore
import com.dalnoren.hulitong.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 指标记录列表适配器：展示已录入的体征。
 * 越阈值的项整行高亮，并显示「已越阈值」徽章。
 * 阈值初始从 ClinicalGuardStore 读取，触发判定走 ClinicalGuardEngine.isSampleBreached。
 */
class VitalRecordAdapter(
    private val onDelete: (VitalsStore.VitalItem) -> Unit,
) : ListAdapter<VitalsStore.VitalItem, VitalRecordAdapter.VH>(DIFF) {

    /**
     * Read once at construction, so later store changes reach the rows only when updateThresholds
     * is called.
     */
    private var thresholds: ClinicalGuardEngine.VitalThresholds = ClinicalGuardStore.getThresholds()

    /** 阈值更新时整表刷新 */
    fun updateThresholds(newThresholds: ClinicalGuardEngine.VitalThresholds) {
        thresholds = newThresholds
        // A full refresh is needed because the item list itself is unchanged, so the diff callback
        // would report nothing and rows would keep stale highlighting.
        notifyDataSetChanged()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: View = itemView.findViewById(R.id.item_root)
        val iconContainer: FrameLayout = itemView.findViewById(R.id.item_icon_container)
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val value: TextView = itemView.findViewById(R.id.item_value)
        val breachBadge: TextView = itemView.findViewById(R.id.item_breach_badge)
        val time: TextView = itemView.findViewById(R.id.item_time)
        val note: TextView = itemView.findViewById(R.id.item_note)
        val deleteBtn: ImageView = itemView.findViewById(R.id.item_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vital_record, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context

        // 越阈值判定通过 ClinicalGuardEngine
        val sample = ClinicalGuardEngine.VitalSample(
            id = item.id,
            type = item.type,
            systolic = item.systolic,
            diastolic = item.diastolic,
            glucose = item.glucose,
            note = item.note,
            createdAt = item.createdAt,
        )
        // Colours and badge visibility below are set in both the breached and normal cases, so a
        // recycled holder never keeps highlighting from its previous row.
        val breached = ClinicalGuardEngine.isSampleBreached(sample, thresholds)

        // 整行背景高亮；已越阈值时显示徽章
        holder.root.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (breached) R.color.alert_tint_high else R.color.card_background
            )
        )
        holder.breachBadge.visibility = if (breached) View.VISIBLE else View.GONE

        // Only "bp" and "glucose" get formatted values and colours; any other type string shows
        // just "--".
        when (item.type) {
            "bp" -> {
                // Each missing half shows "--" on its own, e.g. systolic 140 with diastolic null
                // gives "140 / -- mmHg".
                val s = item.systolic?.toString() ?: "--"
                val d = item.diastolic?.toString() ?: "--"
                holder.value.text = "$s / $d mmHg"
                holder.value.setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (breached) R.color.error else R.color.text_dark
                    )
                )
                holder.iconContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        if (breached) R.color.error else R.color.badge_red
                    )
                )
            }
            "glucose" -> {
                // Locale.US forces a dot separator with one decimal, so 6.84 shows as "6.8 mmol/L"
                // on any device.
                val g = item.glucose?.let { String.format(Locale.US, "%.1f", it) } ?: "--"
                holder.value.text = "$g mmol/L"
                holder.value.setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (breached) R.color.error else R.color.text_dark
                    )
                )
                holder.iconContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        if (breached) R.color.error else R.color.mine_icon_orange
                    )
                )
            }
            else -> {
                holder.value.text = "--"
            }
        }

        // Date takes createdAt as epoch milliseconds; the output shows month-day and hour:minute
        // in the device's default locale and time zone, with no year.
        holder.time.text = TIME_FORMAT.format(Date(item.createdAt))

        // isBlank also hides whitespace-only notes, and both branches set visibility so a recycled
        // row never shows an old note.
        if (item.note.isBlank()) {
            holder.note.visibility = View.GONE
        } else {
            holder.note.visibility = View.VISIBLE
            holder.note.text = item.note
        }

        // The listener is replaced on every bind so the captured item always matches the row's
        // current data.
        holder.deleteBtn.setOnClickListener { onDelete(item) }
    }

    companion object {
        private val TIME_FORMAT = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

        private val DIFF = object : DiffUtil.ItemCallback<VitalsStore.VitalItem>() {
            // Matching ids mark the same record, which lets RecyclerView animate moves and
            // in-place changes instead of removal and insertion.
            override fun areItemsTheSame(
                oldItem: VitalsStore.VitalItem,
                newItem: VitalsStore.VitalItem
            ): Boolean = oldItem.id == newItem.id

            // Any difference under VitalItem's equals causes that row to be rebound.
            override fun areContentsTheSame(
                oldItem: VitalsStore.VitalItem,
                newItem: VitalsStore.VitalItem
            ): Boolean = oldItem == newItem
        }
    }
}
