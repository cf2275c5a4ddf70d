/*
 * Shows the saved profile and contacts; the edit button opens ProfileSetupActivity.
 */
package com.dalnoren.hulitong.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.ProfileStore

class ProfileViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_view)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_edit).setOnClickListener {
            startActivity(Intent(this, ProfileSetupActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        val empty = getString(R.string.profile_view_empty_value)
        fun show(id: Int, value: String) {
            findViewById<TextView>(id).text = value.ifBlank { empty }
        }
        show(R.id.tv_pv_name, ProfileStore.name)
        show(R.id.tv_pv_age_gender, listOf(ProfileStore.age, ProfileStore.gender).filter { it.isNotBlank() }.joinToString(" · "))
        show(R.id.tv_pv_blood, ProfileStore.bloodType)
        show(R.id.tv_pv_medical, ProfileStore.medicalHistory)
        show(R.id.tv_pv_allergies, ProfileStore.allergies)
        show(R.id.tv_pv_hospital, ProfileStore.hospital)
        show(R.id.tv_pv_address, ProfileStore.address)
        show(R.id.tv_c1, contact(ProfileStore.contact1Name, ProfileStore.contact1Relation, ProfileStore.contact1Phone))
        show(R.id.tv_c2, contact(ProfileStore.contact2Name, ProfileStore.contact2Relation, ProfileStore.contact2Phone))
    }

    private fun contact(name: String, relation: String, phone: String): String =
        listOf(name, relation, phone).filter { it.isNotBlank() }.joinToString(" · ")
}
