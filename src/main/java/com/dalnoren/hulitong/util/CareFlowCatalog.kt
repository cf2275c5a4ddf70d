/*
 * The four fixed care flows: their title, subtitle and checklist item strings.
 */
package com.dalnoren.hulitong.util

import com.dalnoren.hulitong.R

object CareFlowCatalog {

    data class FlowDef(val flowId: String, val titleRes: Int, val subtitleRes: Int, val itemRes: List<Int>) {
        val itemCount: Int get() = itemRes.size
    }

    val FLOWS = listOf(
        FlowDef(
            CareFlowStore.FlowKey.MORNING, R.string.care_flow_morning_title, R.string.care_flow_morning_subtitle,
            listOf(R.string.care_flow_morning_item_1, R.string.care_flow_morning_item_2, R.string.care_flow_morning_item_3,
                R.string.care_flow_morning_item_4, R.string.care_flow_morning_item_5, R.string.care_flow_morning_item_6)
        ),
        FlowDef(
            CareFlowStore.FlowKey.MEDICATION, R.string.care_flow_medication_title, R.string.care_flow_medication_subtitle,
            listOf(R.string.care_flow_medication_item_1, R.string.care_flow_medication_item_2, R.string.care_flow_medication_item_3,
                R.string.care_flow_medication_item_4, R.string.care_flow_medication_item_5)
        ),
        FlowDef(
            CareFlowStore.FlowKey.NIGHT, R.string.care_flow_night_title, R.string.care_flow_night_subtitle,
            listOf(R.string.care_flow_night_item_1, R.string.care_flow_night_item_2, R.string.care_flow_night_item_3,
                R.string.care_flow_night_item_4, R.string.care_flow_night_item_5)
        ),
        FlowDef(
            CareFlowStore.FlowKey.VISIT, R.string.care_flow_visit_title, R.string.care_flow_visit_subtitle,
            listOf(R.string.care_flow_visit_item_1, R.string.care_flow_visit_item_2, R.string.care_flow_visit_item_3,
                R.string.care_flow_visit_item_4, R.string.care_flow_visit_item_5)
        ),
    )

    fun find(flowId: String): FlowDef? = FLOWS.firstOrNull { it.flowId == flowId }
}
