/*
 * Robolectric tests for the sign-in flow: the start check for an already signed-in user, email
 * sign-in with its error toasts, Google sign-in for known and new users, password reset, and the
 * terms screen that leads to sign-up. The tests expect accounts made by user() to pass the email
 * verification check and accounts from createUserWithEmailAndPassword to fail it. Google sign-in
 * is driven by googleSignIn with a prepared answer, and dialogs are answered through answer().
 */
package com.example.citychapter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {

    @Test
    fun startSendsAVerifiedUserHomeAndKeepsAnUnverifiedOne() {
        user("Ana")
        // A verified user who is already signed in goes straight to home.
        assertTrue(follow(launch(SignInActivity::class.java)) is MainHomepageActivity)

        auth.createUserWithEmailAndPassword("new@example.com", PASSWORD)
        val start = launch(SignInActivity::class.java)
        assertEquals("Please verify your email first.", toast())
        // An unverified account stays on the sign-in screen with this toast and no new screen.
        assertNull(shadowOf(start).nextStartedActivity)
    }

    @Test
    fun emailSignInAnswersEachCase() {
        val uid = user("Ana")
        auth.signOut()
        auth.createUserWithEmailAndPassword("new@example.com", PASSWORD)
        // Signing out after each creation leaves nobody signed in, so the screen opens on its
        // form.
        auth.signOut()
        val screen = launch(SignInActivity::class.java)

        click(screen, R.id.btn_signIn)
        // Pressing sign in with blank fields gives this toast.
        assertEquals("Please fill in all required fields.", toast())

        type(screen, R.id.txt_sign_in_email, email(uid))
        type(screen, R.id.txt_new_password, "wrong-password")
        click(screen, R.id.btn_signIn)
        assertEquals("Email or Password is incorrect.", toast())

        // Only the password is retyped; the email typed above stays in its field.
        type(screen, R.id.txt_new_password, PASSWORD)
        click(screen, R.id.btn_signIn)
        assertEquals("Login Successful", toast())
        assertTrue(follow(screen) is MainHomepageActivity)

        auth.signOut()
        // The password field still holds the right password, so only the verification check fails.
        type(screen, R.id.txt_sign_in_email, "new@example.com")
        click(screen, R.id.btn_signIn)
        assertEquals("Please verify your email first.", toast())
    }

    @Test
    fun googleSignInOpensHomeForAKnownUserAndOffersRegistrationToANewOne() {
        val screen = launch(SignInActivity::class.java)
        val request = googleSignIn(screen, googleAnswer("g-1", "maria@gmail.com", "Maria Reyes", "https://photos.example/maria.jpg"))
        // The Google request is started for result with request code 691.
        assertEquals(691, request.requestCode)
        // A Google account with no users document counts as new and gets this welcome dialog.
        assertEquals("It seems like you're a newbie. Welcome, Maria Reyes! Tap or click Proceed if you wish continue with your registration.", dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        val terms = shadowOf(screen).nextStartedActivity
        assertEquals(TermsAndConditionsActivity::class.java.name, terms.component!!.className)
        // The terms screen receives Google as the provider, so registration can continue for that
        // account.
        assertEquals("Google", terms.getStringExtra("provider"))

        // A users document for the signed-in uid is enough to make the same Google account known.
        db.collection("users").document(auth.currentUser!!.uid).set(mapOf("firstname" to "Maria"))
        googleSignIn(screen, googleAnswer("g-1", "maria@gmail.com", "Maria Reyes", "https://photos.example/maria.jpg"))
        assertEquals("Login Successful", toast())
        assertTrue(follow(screen) is MainHomepageActivity)
    }

    @Test
    fun cancellingGoogleRegistrationSignsOutAndAFailedAnswerShowsTheError() {
        val screen = launch(SignInActivity::class.java)
        googleSignIn(screen, googleAnswer("g-2", "leo@gmail.com", "Leo", "https://photos.example/leo.jpg"))
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Declining registration signs the Google account out again.
        assertNull(auth.currentUser)

        googleSignIn(screen, null)
        // With a null answer the sign-in fails: an error dialog opens and no screen is started.
        assertTrue(dialogText().startsWith("Failed to sign in to Google."))
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun forgotPasswordChecksTheAddressAndReturnsToSignIn() {
        val email = email(user("Ana"))
        auth.signOut()
        val screen = follow(launch(SignInActivity::class.java).also { click(it, R.id.txt_forgotPassword) })

        click(screen, R.id.btn_resetEmail)
        // An empty address fails the format check.
        assertEquals("Please enter a valid email.", toast())
        type(screen, R.id.txt_resetEmailAddress, "nobody@example.com")
        click(screen, R.id.btn_resetEmail)
        // A well-formed address with no account gets a different toast.
        assertEquals("Please enter a valid email and try again.", toast())

        type(screen, R.id.txt_resetEmailAddress, email)
        click(screen, R.id.btn_resetEmail)
        assertEquals("Please check your email to reset your password.", toast())
        val signIn = shadowOf(screen).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        // A successful reset goes back to sign-in and passes the address in the Email extra.
        assertEquals(email, signIn.getStringExtra("Email"))

        click(screen, R.id.txt_signUp)
        assertTrue(follow(screen) is TermsAndConditionsActivity)
    }

    @Test
    fun termsKeepNextDisabledUntilTickedAndForwardTheGoogleProvider() {
        val terms = launch(TermsAndConditionsActivity::class.java, Intent().putExtra("provider", "Google"))
        val next = terms.findViewById<Button>(R.id.btn_next)
        val box = terms.findViewById<CheckBox>(R.id.terms_and_conditions)
        // Next starts disabled and follows the checkbox in both directions.
        assertFalse(next.isEnabled)
        click(box)
        assertTrue(next.isEnabled)
        click(box)
        assertFalse(next.isEnabled)
        click(box)
        click(next)
        val signUp = shadowOf(terms).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, signUp.component!!.className)
        // The provider extra is passed on unchanged to sign-up.
        assertEquals("Google", signUp.getStringExtra("provider"))
    }
}
