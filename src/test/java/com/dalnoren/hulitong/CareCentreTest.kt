/*
 * Drives the care-centre tab of MainActivity and the screens it opens. centre() launches the main
 * screen, dismisses the privacy guide, switches to the centre tab and returns the activity with
 * the fragment's root view. Each test clicks a row or button, reads the started intent from
 * Robolectric's shadow and builds that activity itself, since Robolectric only records the start.
 * After the change it calls refreshAllTabs so the card shows what the stores now hold.
 */
package com.dalnoren.hulitong

import android.app.AlertDialog
import android.os.Looper
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.dalnoren.hulitong.ui.login.LoginActivity
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.main.center.KangtaiCenterFragment
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.ui.profile.ProfileViewActivity
import com.dalnoren.hulitong.ui.webview.WebViewActivity
import com.dalnoren.hulitong.util.MMKVStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CareCentreTest {

    private fun centre(): Pair<MainActivity, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Closes the guide shown on launch without clicking agree or disagree.
        ShadowDialog.getLatestDialog().dismiss()
        activity.findViewById<View>(R.id.tab_kangtai_center).performClick()
        // single() fails the test if the centre fragment is missing or present twice.
        val root = activity.supportFragmentManager.fragments.filterIsInstance<KangtaiCenterFragment>().single().requireView()
        return activity to root
    }

    @Test
    fun profileIsFilledThenShownOnTheCard() {
        val (activity, root) = centre()
        root.findViewById<View>(R.id.kc_btn_profile).performClick()
        val setupIntent = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileSetupActivity::class.java.name, setupIntent.component!!.className)

        val setup = Robolectric.buildActivity(ProfileSetupActivity::class.java, setupIntent).setup().get()
        // Saving with every field empty must leave the profile unfilled, since ProfileStore counts
        // it filled only once the name is not blank.
        setup.findViewById<View>(R.id.btn_save).performClick()
        assertFalse("a name is required", ProfileStore.isProfileFilled())
        setup.findViewById<EditText>(R.id.et_name).setText("王秀英")
        setup.findViewById<EditText>(R.id.et_age).setText("78")
        setup.findViewById<EditText>(R.id.et_medical_history).setText("高血压、糖尿病、冠心病")
        setup.findViewById<EditText>(R.id.et_c1_name).setText("王强")
        setup.findViewById<EditText>(R.id.et_c1_phone).setText("13812345678")
        setup.findViewById<View>(R.id.btn_save).performClick()
        // isFinishing shows the save was accepted and the screen closed itself.
        assertTrue(setup.isFinishing)

        activity.refreshAllTabs()
        assertEquals("王秀英", root.findViewById<TextView>(R.id.kc_elder_name).text)
        assertEquals(2, root.findViewById<LinearLayout>(R.id.kc_tags_row).childCount)
        // The SOS line joins the first contact's name and phone with two spaces.
        assertEquals("王强  13812345678", root.findViewById<TextView>(R.id.kc_sos_contact_text).text)
        // With a filled profile the same button starts ProfileViewActivity instead of
        // ProfileSetupActivity.
        root.findViewById<View>(R.id.kc_btn_profile).performClick()
        assertEquals(ProfileViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val view = Robolectric.buildActivity(ProfileViewActivity::class.java).setup().get()
        // No gender was entered, so the age-and-gender line holds the age alone.
        assertEquals("78", view.findViewById<TextView>(R.id.tv_pv_age_gender).text)
    }

    @Test
    fun themeChoiceIsStoredAndApplied() {
        val (_, root) = centre()
        root.findViewById<View>(R.id.cfg_row_theme).performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Item 2 is the third choice, which the asserts below tie to the stored value dark and
        // night mode on.
        shadowOf(picker).clickOnItem(2)
        assertEquals("dark", MMKVStore.getString("theme_mode", "system"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("深色", root.findViewById<View>(R.id.cfg_row_theme).findViewById<TextView>(R.id.settings_row_value).text)
        // Night mode is process-wide, so it is set back to following the system for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun loginThenLogoutChangesTheAccountArea() {
        val (activity, root) = centre()
        root.findViewById<Button>(R.id.kc_account_btn).performClick()
        val loginIntent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("13812345678")
        login.findViewById<EditText>(R.id.et_code).setText("123456")
        login.findViewById<View>(R.id.btn_login).performClick()
        // Login must not succeed while no code has been requested and the privacy box is unticked,
        // even with a code typed.
        assertFalse("no code was sent and the privacy box is unticked", UserPrefs.isLoggedIn())
        login.findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
        // With the box ticked and a code requested, the same typed code now signs in.
        login.findViewById<View>(R.id.btn_send_code).performClick()
        login.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(UserPrefs.isLoggedIn())

        activity.refreshAllTabs()
        // The account line shows the phone through UserPrefs.maskPhone: the first three and last
        // four digits with four stars between.
        assertEquals("手机号 138****5678", root.findViewById<TextView>(R.id.kc_account_sub).text)
        // Logout asks for confirmation; the positive button confirms it.
        root.findViewById<View>(R.id.cfg_row_logout).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains the main looper so any work the confirm click posted has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(UserPrefs.isLoggedIn())
        // The logout row is hidden once no one is signed in.
        assertEquals(View.GONE, root.findViewById<View>(R.id.cfg_row_logout).visibility)
    }

    @Test
    fun aboutRowsOpenPagesAndFeedback() {
        val (activity, root) = centre()
        root.findViewById<View>(R.id.cfg_row_privacy).performClick()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        // Builds the page from the captured intent, so its title must come from what the row put
        // into that intent.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
        assertEquals("隐私政策", web.findViewById<TextView>(R.id.tv_title).text)

        root.findViewById<View>(R.id.cfg_row_feedback).performClick()
        val feedback = ShadowDialog.getLatestDialog()
        assertTrue(feedback.isShowing)
        // The feedback dialog closes through its own dismiss button.
        feedback.findViewById<View>(R.id.btn_feedback_dismiss).performClick()
        assertFalse(feedback.isShowing)
    }
}
