/*
 * Fills in or edits the elder's profile and the two emergency contacts in ProfileStore; a name is
 * required.
 */
package com.dalnoren.hulitong.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.ProfileStore
import kotlin.reflect.KMutableProperty0

class ProfileSetupActivity : AppCompatActivity() {

    /** Each field's input and the profile property it edits. */
    private val fields: List<Pair<Int, KMutableProperty0<String>>> = listOf(
        R.id.et_name to ProfileStore::name,
        R.id.et_age to ProfileStore::age,
        R.id.et_gender to ProfileStore::gender,
        R.id.et_blood_type to ProfileStore::bloodType,
        R.id.et_medical_history to ProfileStore::medicalHistory,
        R.id.et_allergies to ProfileStore::allergies,
        R.id.et_hospital to ProfileStore::hospital,
        R.id.et_address to ProfileStore::address,
        R.id.et_c1_name to ProfileStore::contact1Name,
        R.id.et_c1_relation to ProfileStore::contact1Relation,
        R.id.et_c1_phone to ProfileStore::contact1Phone,
        R.id.et_c2_name to ProfileStore::contact2Name,
        R.id.et_c2_relation to ProfileStore::contact2Relation,
        R.id.et_c2_phone to ProfileStore::contact2Phone,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        fields.forEach { (id, prop) -> findViewById<EditText>(id).setText(prop.get()) }
        findViewById<View>(R.id.btn_save).setOnClickListener {
            if (findViewById<EditText>(R.id.et_name).text.isBlank()) {
                Toast.makeText(this, R.string.profile_toast_name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            fields.forEach { (id, prop) -> prop.set(findViewById<EditText>(id).text.toString()) }
            Toast.makeText(this, R.string.profile_toast_saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
