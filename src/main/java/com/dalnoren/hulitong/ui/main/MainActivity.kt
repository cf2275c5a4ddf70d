/*
 * The start screen: four tabs (overview, med shift, risk academy, care centre) in fragment_container,
 * switched by the bottom bar. Every tab fragment is added once and then shown or hidden, so each
 * keeps its state. On the first start the privacy guide is shown; declining it closes the app.
 */
package com.dalnoren.hulitong.ui.main

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.center.KangtaiCenterFragment
import com.dalnoren.hulitong.ui.main.medshift.MedShiftFragment
import com.dalnoren.hulitong.ui.main.overview.ClinicalOverviewFragment
import com.dalnoren.hulitong.ui.main.riskacademy.RiskAcademyFragment
import com.dalnoren.hulitong.ui.privacy.PrivacyGuideDialog
import com.dalnoren.hulitong.util.MMKVStore
import com.dalnoren.hulitong.util.SeedStore

class MainActivity : AppCompatActivity() {

    /** Bottom-bar tab id → fragment tag, in tab order. */
    private val tabs = linkedMapOf(
        R.id.tab_overview to "overview",
        R.id.tab_med_shift to "med_shift",
        R.id.tab_risk_academy to "risk_academy",
        R.id.tab_kangtai_center to "kangtai_center",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SeedStore.seedAllIfNeeded(applicationContext)
        setContentView(R.layout.activity_main)
        tabs.keys.forEach { id -> findViewById<TextView>(id).setOnClickListener { selectTab(id) } }
        selectTab(R.id.tab_overview)
        if (!MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)) {
            PrivacyGuideDialog.show(
                this,
                onAgreed = { MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true) },
                onDisagreed = { finish() },
            )
        }
    }

    fun selectTab(tabId: Int) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        tabs.forEach { (id, tag) ->
            findViewById<TextView>(id).isSelected = id == tabId
            val existing = fm.findFragmentByTag(tag)
            when {
                id == tabId && existing == null -> tx.add(R.id.fragment_container, newTab(id), tag)
                id == tabId -> tx.show(existing!!)
                existing != null -> tx.hide(existing)
            }
        }
        tx.commitNow()
    }

    private fun newTab(tabId: Int): Fragment = when (tabId) {
        R.id.tab_med_shift -> MedShiftFragment()
        R.id.tab_risk_academy -> RiskAcademyFragment()
        R.id.tab_kangtai_center -> KangtaiCenterFragment()
        else -> ClinicalOverviewFragment()
    }

    /** Redraws every tab that has been opened, after data changed under them (e.g. clear data). */
    fun refreshAllTabs() {
        supportFragmentManager.fragments.filterIsInstance<Refreshable>().forEach { it.refreshData() }
    }

    private companion object {
        const val KEY_PRIVACY_AGREED = "privacy_agreed"
    }
}
