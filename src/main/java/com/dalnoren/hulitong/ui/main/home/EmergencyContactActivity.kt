/*
 * The emergency card: the elder's key facts (name, age, blood type, history, allergies, current
 * medicines) and the two contacts from the profile; tapping a contact opens the dialer.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.ProfileStore

/**
 * Every value is drawn again from ProfileStore and MedicineStore each time the screen comes to the
 * front.
 */
class EmergencyContactActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        // The profile screen edits the same ProfileStore that onResume reads.
        findViewById<View>(R.id.btn_profile).setOnClickListener {
            startActivity(Intent(this, ProfileSetupActivity::class.java))
        }
    }

    /**
     * Filling the views here rather than in onCreate shows profile edits as soon as the user comes
     * back.
     */
    override fun onResume() {
        super.onResume()
        // Placeholder shown for any blank field.
        val empty = getString(R.string.profile_view_empty_value)
        findViewById<TextView>(R.id.tv_name).text = ProfileStore.name.ifBlank { empty }
        // Blank parts are dropped before joining: an age of 80 with no gender gives "80", and if
        // both are blank the placeholder is shown.
        findViewById<TextView>(R.id.tv_age).text = listOf(ProfileStore.age, ProfileStore.gender)
            .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { empty }
        findViewById<TextView>(R.id.tv_blood).text = ProfileStore.bloodType.ifBlank { empty }
        findViewById<TextView>(R.id.tv_medical).text = ProfileStore.medicalHistory.ifBlank { empty }
        findViewById<TextView>(R.id.tv_allergies).text = ProfileStore.allergies.ifBlank { empty }
        val meds = MedicineStore.getMedicineList()
        // Each medicine shows its name and dosage, trimmed so a missing dosage leaves no trailing
        // space. An empty list shows the no-drugs text.
        findViewById<TextView>(R.id.tv_drugs).text =
            if (meds.isEmpty()) getString(R.string.emergency_contact_no_drugs)
            else meds.joinToString("、") { "${it.name} ${it.dosage}".trim() }
        bindContact(findViewById(R.id.tv_c1), ProfileStore.contact1Name, ProfileStore.contact1Relation, ProfileStore.contact1Phone)
        bindContact(findViewById(R.id.tv_c2), ProfileStore.contact2Name, ProfileStore.contact2Relation, ProfileStore.contact2Phone)
    }

    /**
     * Whether the phone is blank decides everything. A contact with a name but no phone still
     * shows the empty text.
     */
    private fun bindContact(tv: TextView, name: String, relation: String, phone: String) {
        if (phone.isBlank()) {
            tv.setText(R.string.person_emergency_empty)
            // Clears any dial listener set on an earlier resume, so tapping an emptied contact
            // does nothing.
            tv.setOnClickListener(null)
            return
        }
        // Name and relation are joined without blanks. If both are blank, the text starts with two
        // spaces before the phone, and trim cuts it down to the phone alone.
        tv.text = "${listOf(name, relation).filter { it.isNotBlank() }.joinToString("·")}  $phone".trim()
        // ACTION_DIAL only opens the dialer with the number filled in. It places no call.
        tv.setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
    }
}
