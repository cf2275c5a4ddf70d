/*
 * The elder's profile and two emergency contacts, one MMKVStore key a field.
 */
package com.dalnoren.hulitong.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object ProfileStore {

    private class Field : ReadWriteProperty<Any, String> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String =
            MMKVStore.getString("profile_" + property.name, "")

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) =
            MMKVStore.putString("profile_" + property.name, value.trim())
    }

    var name by Field()
    var age by Field()
    var gender by Field()
    var bloodType by Field()
    var medicalHistory by Field()
    var allergies by Field()
    var hospital by Field()
    var address by Field()
    var contact1Name by Field()
    var contact1Relation by Field()
    var contact1Phone by Field()
    var contact2Name by Field()
    var contact2Relation by Field()
    var contact2Phone by Field()

    /** A profile counts as filled once it has a name. */
    fun isProfileFilled(): Boolean = name.isNotBlank()
}
