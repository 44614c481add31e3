package com.example.citychapter

import android.content.DialogInterface
import android.view.View
import com.google.firebase.Timestamp
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

class SignUpTest : AppTest() {

    /**
     * The fix comes only after the sign-up screen is open. With fix = false the screen starts with
     * no fix, so a test can type the location, or change what a fix resolves to, before giving
     * one.
     */
    private fun signUpScreen(fix: Boolean = true): SignUpActivity {
        locationOn(BAGUIO_ADDRESS)
        val terms = launch(TermsAndConditionsActivity::class.java)
        click(terms, R.id.terms_and_conditions)
        click(terms, R.id.btn_next)
        // The cast throws ClassCastException if accepting the terms leads anywhere but
        // SignUpActivity.
        return (follow(terms) as SignUpActivity).also { if (fix) gpsFix() }
    }

    @Test
    fun emailSignUpStoresTheAccountItsPicturesAndSettings() {
        val screen = signUpScreen()
        assertEquals(BAGUIO_ADDRESS, text(screen, R.id.txt_location))
        click(screen, R.id.btn_selectDate)
        // The month argument counts from zero: (2000, 2, 5) is shown as 5/3/2000, day then month
        // then year.
        datePicked(2000, 2, 5)
        assertEquals("5/3/2000", text(screen, R.id.txt_birthday))
        click(screen, R.id.btn_radio_female)
        click(screen, R.id.signup_coverBtn)
        pickImage(screen, "cover.jpg")
        click(screen, R.id.signup_profBtn)
        pickImage(screen, "face.jpg")
        type(screen, R.id.txt_firstName, "Ana")
        type(screen, R.id.txt_lastName, "Santos")
        type(screen, R.id.txt_email, "ana.santos@example.com")
        type(screen, R.id.txt_newPassword, PASSWORD)
        type(screen, R.id.txt_retypePassword, PASSWORD)
        click(screen, R.id.txt_signUp)

        assertEquals("Your account was successfully created. Please check your email and verify your account before signing in.", dialogText())
        // The new account is signed in until the dialog is answered. The positive answer signs it
        // out and starts SignInActivity.
        assertEquals("ana.santos@example.com", auth.currentUser!!.email)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertNull(auth.currentUser)
        assertEquals(SignInActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        signIn("ana.santos@example.com")
        val user = auth.currentUser!!
        assertEquals("Ana", user.displayName)
        // Nothing verifies the address, so the sign-in above succeeds while the address is still
        // unverified.
        assertFalse(user.isEmailVerified)
        val profile = db.collection("users").document(user.uid).get().result
        // A field the profile lacks reads as null, so username is expected to be absent or stored
        // as null.
        assertEquals(listOf("Ana", "Santos", "ana.santos@example.com", BAGUIO_ADDRESS, "female", "member", null, 16.41),
            listOf("firstname", "lastname", "email", "address", "gender", "status", "username", "latitude").map { profile[it] })
        // Date(String) parses 2000/3/5 as 5 March 2000 at local midnight, the day picked above.
        assertEquals(Timestamp(Date("2000/3/5")), profile["birthday"])
        for ((field, picture) in listOf("avatar" to "face.jpg", "cover" to "cover.jpg")) {
            // Both pictures share the same Avatars/<uid>_profilePic_ prefix, so the field name,
            // not the path, tells them apart.
            assertTrue(profile[field].toString().startsWith("gs://citychapter.appspot.com/Avatars/${user.uid}_profilePic_"))
            val stored = FirebaseStorage.getInstance().getReferenceFromUrl(profile[field].toString()).downloadUrl.result
            // The stored bytes must equal the file of the same name in the app's cache directory.
            assertTrue(File(stored.path!!).readBytes().contentEquals(File(app.cacheDir, picture).readBytes()))
        }
        val settings = db.collection("usersSettings").document(user.uid).get().result
        // The leading spaces are part of the expected city and country values.
        assertEquals(" Baguio City, Benguet", settings["city"])
        assertTrue(BAGUIO_ADDRESS.contains(settings["city"].toString()))
        assertEquals(" Philippines", settings["country"])
    }

    @Test
    fun signUpRefusesEachMissingFieldAndAMismatchedPassword() {
        val screen = signUpScreen(fix = false)
        val fields = mapOf(R.id.txt_firstName to "Ana", R.id.txt_lastName to "Santos", R.id.txt_email to "ana@example.com",
            R.id.txt_newPassword to PASSWORD, R.id.txt_retypePassword to PASSWORD, R.id.txt_location to BAGUIO_ADDRESS)
        fields.forEach { (id, value) -> type(screen, id, value) }
        // Location is typed but no gender or birthday is set yet, so this check and the next one
        // are both refused for missing fields.
        assertRefused(screen, "Please fill in missing fields.")
        click(screen, R.id.btn_radio_male)
        assertRefused(screen, "Please fill in missing fields.")
        click(screen, R.id.btn_selectDate)
        datePicked(1999, 0, 1)
        for ((id, value) in fields) {
            // A single space counts as missing. Each field is blanked in turn and then restored,
            // so only one field is missing per try.
            type(screen, id, " ")
            assertRefused(screen, "Please fill in missing fields.")
            type(screen, id, value)
        }
        type(screen, R.id.txt_retypePassword, "secret2")
        assertRefused(screen, "Password not matched.")

        // With no location fix yet, the account is still made.
        type(screen, R.id.txt_retypePassword, PASSWORD)
        click(screen, R.id.txt_signUp)
        assertTrue(dialogText().startsWith("Your account was successfully created."))
    }

    @Test
    fun aFixWithNoKnownAddressLeavesTheAddressBox() {
        val screen = signUpScreen(fix = false)
        PlacesShadow.places.clear()
        gpsFix()
        assertEquals("", text(screen, R.id.txt_location))
    }

    private fun assertRefused(screen: SignUpActivity, message: String) {
        ShadowToast.reset()
        click(screen, R.id.txt_signUp)
        assertEquals(message, toast())
        assertTrue(auth.signInWithEmailAndPassword("ana@example.com", PASSWORD).exception != null)
    }

    @Test
    fun googleSignUpPrefillsTheAccountAndKeepsItsPhoto() {
        locationOn(BAGUIO_ADDRESS)
        val signIn = launch(SignInActivity::class.java)
        googleSignIn(signIn, googleAnswer("g-3", "maria@gmail.com", "Maria Reyes", "https://photos.example/maria.jpg"))
        answer(DialogInterface.BUTTON_POSITIVE)
        val terms = follow(signIn)
        click(terms, R.id.terms_and_conditions)
        click(terms, R.id.btn_next)
        val screen = follow(terms)
        type(screen, R.id.txt_location, BAGUIO_ADDRESS)

        // The Google display name fills both the first and last name boxes.
        assertEquals(listOf("Maria Reyes", "Maria Reyes", "maria@gmail.com"), listOf(R.id.txt_firstName, R.id.txt_lastName, R.id.txt_email).map { text(screen, it) })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.newPassword_Layout).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rePassword_Layout).visibility)
        click(screen, R.id.btn_radio_ratherNotSay)
        click(screen, R.id.btn_selectDate)
        datePicked(1995, 6, 20)
        click(screen, R.id.txt_signUp)
        // Unlike the email flow, the positive answer here leads to MainHomepageActivity.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(follow(screen) is MainHomepageActivity)

        val uid = auth.currentUser!!.uid
        val profile = db.collection("users").document(uid).get().result
        assertEquals("https://photos.example/maria.jpg", profile["avatar"])
        assertEquals("rather not say", profile["gender"])
        assertEquals(" Baguio City, Benguet", db.collection("usersSettings").document(uid).get().result["city"])
    }
}
