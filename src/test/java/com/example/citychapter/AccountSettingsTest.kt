/*
 * Drives AccountSettingsActivity with Robolectric the way a user reaches it: from the home
 * screen's account tab, through the options menu. Each test seeds a user through ana(), opens the
 * screen with settings() and acts on its views. It then checks dialogs, toasts, the users document
 * read back by profile(), and the auth state. The cases cover loading and saving profile fields,
 * required-field checks, the location permission and GPS flow, avatar and cover uploads, email
 * change and the password gate.
 */
package com.example.citychapter

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/** Account settings, opened from the account tab's options menu. */
class AccountSettingsTest : AccountTest() {

    /** Ana, signed in, as sign-up leaves her (with a birthday), and a bio. */
    private fun ana(): String {
        val uid = user("Ana", username = "ana_c")
        // Date(String) parses in local time, so this is 5 March 2000, which the screen shows as
        // 03/05/2000.
        db.collection("users").document(uid).update(mapOf("birthday" to Timestamp(Date("2000/3/5")), "bio" to "Pine trees"))
        return uid
    }

    /**
     * Assigned by settings(); the upload test later hands the finished screen's result back to it.
     */
    private lateinit var home: MainHomepageActivity

    /** Home -> account tab -> options -> Account Settings. */
    private fun settings(): AccountSettingsActivity {
        home = home()
        menu(accountTab(home).findViewById(R.id.btn_optMenu), R.id.itm_accountSettings)
        shadowOf(home).nextStartedActivity
        // Launches the screen from the intent recorded as started for a result, the same way the
        // account tab opens it.
        return launch(AccountSettingsActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent)
    }

    /**
     * Task.getResult throws IllegalStateException when the task is not complete, so this read must
     * already have finished when it is called.
     */
    private fun profile(uid: String) = db.collection("users").document(uid).get().result

    /** Every dialog message shown so far, oldest first. */
    private fun messages() = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }

    /**
     * Loading fills nine views. The username appears twice: once as display text and once in the
     * editable box.
     */
    @Test
    fun settingsLoadTheProfileAndSaveTheChangedFields() {
        val uid = ana()
        val screen = settings()
        assertEquals(listOf("Ana Cruz", "ana_c", "ana_c", "Ana", "Cruz", "03/05/2000", BAGUIO_ADDRESS, "Pine trees", email(uid)),
            listOf(R.id.profile_name, R.id.txt_username, R.id.txt_username_edit, R.id.txt_firstName, R.id.txt_lastName, R.id.txt_birthday,
                R.id.txt_location, R.id.txt_bio, R.id.txt_email).map { text(screen, it) })

        type(screen, R.id.txt_firstName, "Anna")
        type(screen, R.id.txt_lastName, "Reyes")
        type(screen, R.id.txt_bio, "Coffee and pine trees")
        type(screen, R.id.txt_username_edit, "")
        type(screen, R.id.txt_location, "5 Magsaysay Ave, Baguio City, Benguet, Philippines")
        click(screen, R.id.btn_birthday)
        datePicked(2001, 3, 9)
        // DatePicker months count from zero, so month 3 is April. The screen shows 4/9/2001 and
        // saves 9 April 2001, without the leading zeros of the loaded 03/05/2000.
        assertEquals("4/9/2001", text(screen, R.id.txt_birthday))
        click(screen, R.id.btn_saveAccountSettings)

        assertEquals("Account Details has been updated successfully.", dialogText())
        val saved = profile(uid)
        // A username emptied in the box is saved as null, not as an empty string.
        assertEquals(listOf("Anna", "Reyes", "Coffee and pine trees", null, "5 Magsaysay Ave, Baguio City, Benguet, Philippines", email(uid)),
            listOf("firstname", "lastname", "bio", "username", "address", "email").map { saved[it] })
        assertEquals(Timestamp(Date("2001/4/9")), saved["birthday"])

        click(screen, R.id.btn_meetupsPage)
        assertTrue(screen.isFinishing)
    }

    /**
     * Each of the four required fields is blanked in turn while bio and username are already
     * empty. The final save then succeeds, which shows those two fields are optional.
     */
    @Test
    fun aBlankRequiredFieldGivesTheDialogAndSavesNothing() {
        val uid = ana()
        val screen = settings()
        type(screen, R.id.txt_bio, "")
        type(screen, R.id.txt_username_edit, "")
        for (id in listOf(R.id.txt_firstName, R.id.txt_lastName, R.id.txt_birthday, R.id.txt_location)) {
            val kept = text(screen, id)
            // A single space counts as blank, so whitespace-only input fails the check.
            type(screen, id, " ")
            click(screen, R.id.btn_saveAccountSettings)
            assertEquals("Please fill up all fields.", dialogText())
            // Dismisses the dialog and restores the saved value before the next field is tried.
            answer(DialogInterface.BUTTON_POSITIVE)
            type(screen, id, kept)
        }
        // None of the four refused saves wrote anything.
        assertEquals(listOf("Ana", "Cruz", "Pine trees", "ana_c"), listOf("firstname", "lastname", "bio", "username").map { profile(uid)[it] })

        click(screen, R.id.btn_saveAccountSettings)
        assertEquals("Account Details has been updated successfully.", dialogText())
        // With both optional fields blank, bio is stored as an empty string while username is
        // stored as null.
        assertEquals(listOf("", null), listOf("bio", "username").map { profile(uid)[it] })
    }

    @Test
    fun locationProceedAsksForPermissionAndFillsTheAddressFromAFix() {
        ana()
        val screen = settings()
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Maps the coordinate pair 16.41, 120.59 to an address in PlacesShadow's table. Clearing
        // the table later leaves that position without an address.
        PlacesShadow.places[16.41 to 120.59] = "8 Upper Session Rd, Baguio City, Benguet, Philippines"

        click(screen, R.id.btn_location)
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Answering the first dialog negatively requests no permission at all.
        assertNull(shadowOf(screen).lastRequestedPermission)

        click(screen, R.id.btn_location)
        assertEquals("Warning", shadowOf(dialog()).title)
        answer(DialogInterface.BUTTON_POSITIVE)
        val asked = shadowOf(screen).lastRequestedPermission
        // The request uses code 2020 and asks only for fine location; the result is then delivered
        // to the activity by hand with that same code.
        assertEquals(2020, asked.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen.onRequestPermissionsResult(2020, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        gpsFix()
        assertEquals("8 Upper Session Rd, Baguio City, Benguet, Philippines", text(screen, R.id.txt_location))
        // Filling in the address keeps the screen open.
        assertFalse(screen.isFinishing)

        // A fix that the geocoder knows no address for leaves the box as it was.
        PlacesShadow.places.clear()
        click(screen, R.id.btn_location)
        answer(DialogInterface.BUTTON_POSITIVE)
        gpsFix()
        assertEquals("8 Upper Session Rd, Baguio City, Benguet, Philippines", text(screen, R.id.txt_location))
    }

    @Test
    fun aRefusedPermissionOrGpsOffKeepsSettingsOpenWithANotice() {
        ana()
        val screen = settings()
        click(screen, R.id.btn_location)
        answer(DialogInterface.BUTTON_POSITIVE)
        // A denied result with request code 2020 shows a toast and leaves the screen open.
        screen.onRequestPermissionsResult(2020, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Please allow us to use your location to fill in your address.", toast())
        assertFalse(screen.isFinishing)

        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // A fresh settings screen with permission granted but the GPS provider off shows a toast
        // and starts the system location settings.
        val again = settings()
        click(again, R.id.btn_location)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Please turn on your location.", toast())
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(again).nextStartedActivity.action)
        assertFalse(again.isFinishing)
    }

    @Test
    fun avatarAndCoverPickedThroughTheCropperAreUploadedAndStoredAsReferences() {
        val uid = ana()
        val screen = settings()
        // Pictures whose upload fails are reported and leave the profile as it was.
        click(screen, R.id.btn_edit_profile_photo)
        pickImage(screen, "lost-face.jpg")
        click(screen, R.id.btn_edit_cover_photo)
        pickImage(screen, "lost-cover.jpg")
        // Removing the picked files from the cache before saving makes both uploads fail.
        listOf("lost-face.jpg", "lost-cover.jpg").forEach { File(app.cacheDir, it).delete() }
        click(screen, R.id.btn_saveAccountSettings)
        assertEquals("Failed to upload. Please try again.", toast())
        assertFalse(ShadowToast.showedToast("Image uploaded successfully."))
        // Neither avatar nor cover is written after the failed uploads.
        assertEquals(listOf(null, null), listOf("avatar", "cover").map { profile(uid)[it] })

        click(screen, R.id.btn_edit_profile_photo)
        pickImage(screen, "new-face.jpg")
        click(screen, R.id.btn_edit_cover_photo)
        pickImage(screen, "new-cover.jpg")
        click(screen, R.id.btn_saveAccountSettings)

        val saved = profile(uid)
        for ((field, kind, file) in listOf(Triple("avatar", "profilePic", "new-face.jpg"), Triple("cover", "coverPic", "new-cover.jpg"))) {
            // Stored values are storage references under Avatars, named by uid, then profilePic or
            // coverPic, then a suffix the test leaves unchecked.
            assertTrue(saved[field].toString(), saved[field].toString().startsWith("gs://citychapter.appspot.com/Avatars/${uid}_${kind}_"))
            // served maps the reference to a local file whose bytes must equal the picked image.
            assertTrue(File(served(saved[field].toString()).path!!).readBytes().contentEquals(File(app.cacheDir, file).readBytes()))
        }
        assertTrue(ShadowToast.showedToast("Profile Picture updated.") && ShadowToast.showedToast("Cover Picture updated."))
        // Every progress dialog has closed once the uploads finish.
        assertTrue(ShadowDialog.getShownDialogs().filter { it is android.app.ProgressDialog }.none { it.isShowing })
        // A later save uploads nothing again.
        click(screen, R.id.btn_saveAccountSettings)
        // The four progress dialogs all come from the two earlier saves; a fresh upload on this
        // save would raise the count.
        assertEquals(4, ShadowDialog.getShownDialogs().count { it is android.app.ProgressDialog })

        // Back on the account tab, which reloads, the new pictures show.
        click(screen, R.id.btn_meetupsPage)
        // Returns RESULT_CANCELED to the home screen. The tab still reloads, so the reload does
        // not depend on the result code.
        shadowOf(home).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        idle()
        val tab = shownTab(home)
        assertEquals(served(saved["avatar"].toString()), loaded(tab.findViewById(R.id.profile_picture)))
        assertEquals(served(saved["cover"].toString()), loaded(tab.findViewById(R.id.profile_cover)))
    }

    @Test
    fun anEmailChangeGoesThroughVerificationAndTheUsersEmailField() {
        // Created first so that its email already belongs to another account, which makes the
        // first change fail.
        val ben = user("Ben")
        val uid = ana()
        val screen = settings()
        type(screen, R.id.txt_email, email(ben))
        click(screen, R.id.btn_saveAccountSettings)
        assertTrue(messages().last(), messages().last().startsWith("Failed to update email address."))
        // The users document keeps the old address after the failure.
        assertEquals(email(uid), profile(uid)["email"])

        type(screen, R.id.txt_email, "ana.new@example.com")
        click(screen, R.id.btn_saveAccountSettings)
        assertEquals("Your Email has been changed temporarily, please check your new email and verify in order to affect changes to your sign in credentials",
            messages().last())
        // The users document takes the new address at once, while the sign-in address waits for
        // verification.
        assertEquals("ana.new@example.com", profile(uid)["email"])
        click(screen, R.id.btn_saveAccountSettings)
        // Saving again with the same address shows no second verification message.
        assertEquals(1, messages().count { it.startsWith("Your Email has been changed temporarily") })
        // The sign-in address changes only once the link in the new mailbox is followed.
        assertEquals(email(uid), auth.currentUser!!.email)
    }

    @Test
    fun thePasswordBoxAsksForTheCurrentPasswordBeforeTheNewOneIsSet() {
        val uid = ana()
        val screen = settings()
        val box = screen.findViewById<CheckBox>(R.id.checkBox)
        val newPassword = screen.findViewById<EditText>(R.id.txt_new_password)
        val retype = screen.findViewById<EditText>(R.id.txt_retype_password)
        // Types into the confirm dialog's password field and presses continue.
        fun confirm(password: String) {
            dialog()!!.findViewById<EditText>(R.id.txt_confirm_password).setText(password)
            click(dialog()!!.findViewById(R.id.btn_continue_account_settings))
        }

        click(box)
        confirm("")
        assertEquals("Password cannot be blank", toast())
        confirm("wrong-password")
        assertEquals("Password is incorrect. Please try again.", toast())
        // A wrong password closes the dialog, leaves the box unchecked and keeps the new password
        // fields disabled.
        assertNull(dialog())
        assertFalse(box.isChecked)
        assertFalse(newPassword.isEnabled)

        click(box)
        // Cancel has the same effect as a wrong password.
        click(dialog()!!.findViewById(R.id.btn_cancel_account_settings))
        assertNull(dialog())
        assertFalse(box.isChecked)
        assertFalse(newPassword.isEnabled)

        click(box)
        // PASSWORD is the account's current password. Only after it is confirmed does the box stay
        // checked and both fields become editable.
        confirm(PASSWORD)
        assertNull(dialog())
        assertTrue(box.isChecked)
        assertTrue(newPassword.isEnabled && retype.isEnabled)
        val shown = messages()
        click(screen, R.id.btn_saveAccountSettings)
        // With the box checked but the fields empty, saving shows no new dialog.
        assertEquals(shown, messages())

        newPassword.setText("pinecone9")
        retype.setText("pinecone8")
        click(screen, R.id.btn_saveAccountSettings)
        assertEquals("Password not matched.", toast())
        // After a mismatch, the old password still signs in.
        assertNotNull(auth.signInWithEmailAndPassword(email(uid), PASSWORD).result)

        retype.setText("pinecone9")
        click(screen, R.id.btn_saveAccountSettings)
        assertEquals("Your new password has been changed, you may now sign in with your new password", messages().last())
        assertNotNull(auth.signInWithEmailAndPassword(email(uid), PASSWORD).exception)
        // After a matching pair, the old password is rejected and pinecone9 is accepted.
        assertNotNull(auth.signInWithEmailAndPassword(email(uid), "pinecone9").result)
    }
}
