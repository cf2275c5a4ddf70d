/*
 * State of the vitals screen: the selected type ("bp" or "glucose") and that type's history, newest
 * first, read from VitalsStore; also the chart data handed to the page's renderChart.
 */
package com.dalnoren.hulitong.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnoren.hulitong.util.VitalsStore
import com.dalnoren.hulitong.util.VitalsStore.VitalItem
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VitalsRecordViewModel : ViewModel() {

    private val _currentType = MutableLiveData("bp")
    val currentType: LiveData<String> = _currentType

    private val _history = MutableLiveData<List<VitalItem>>(emptyList())
    val history: LiveData<List<VitalItem>> = _history

    fun loadAll() {
        _history.value = VitalsStore.getHistoryByType(_currentType.value ?: "bp")
    }

    fun setType(type: String) {
        _currentType.value = type
        loadAll()
    }

    fun addVital(item: VitalItem) {
        VitalsStore.addVital(item)
        loadAll()
    }

    fun deleteVital(id: String) {
        VitalsStore.delete(id)
        loadAll()
    }

    /**
     * A JSON object for renderChart: the latest CHART_POINTS readings of the type, oldest first, as
     * "labels" (MM-dd HH:mm) with "systolic"/"diastolic" for bp or "glucose" values.
     */
    fun buildChartDataJson(type: String): String {
        val points = VitalsStore.getHistoryByType(type).take(CHART_POINTS).reversed()
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        val data = linkedMapOf<String, Any>("labels" to points.map { fmt.format(Date(it.createdAt)) })
        if (type == "bp") {
            data["systolic"] = points.map { it.systolic }
            data["diastolic"] = points.map { it.diastolic }
        } else {
            data["glucose"] = points.map { it.glucose }
        }
        return Gson().toJson(data)
    }

    private companion object {
        const val CHART_POINTS = 14
    }
}
