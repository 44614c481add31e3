/*
 * Signs a user in either with email and password or with a Google account exchanged for a Firebase
 * credential, then sends them to the home screen or into registration. onCreate wires the buttons,
 * and the Google button opens Google's sign-in screen. Its result comes back through
 * onActivityResult, which passes the ID token to firebaseAuthWithGoogle. That method signs in to
 * Firebase and then looks up the user's Firestore document to tell returning users from new ones.
 * The auth field is set in onCreate and read by onStart, signIn and firebaseAuthWithGoogle.
 */
package com.example.citychapter

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore

class SignInActivity : AppCompatActivity() {
    /**
     * Looked up in onCreate and read by signIn each time the sign-in button is pressed.
     */
    private lateinit var useremailInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    /**
     * Assigned in onCreate, which runs before onStart, so the read of auth in onStart finds it
     * initialized.
     */
    private lateinit var auth: FirebaseAuth
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        useremailInput = findViewById(R.id.txt_sign_in_email)
        passwordInput = findViewById(R.id.txt_new_password)

        val signInBtn = findViewById<Button>(R.id.btn_signIn)
        val forgotPasswordBtn = findViewById<TextView>(R.id.txt_forgotPassword)
        auth = FirebaseAuth.getInstance()

        signInBtn.setOnClickListener {
            signIn()
        }

        forgotPasswordBtn.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        val signUpBtn = findViewById<TextView>(R.id.txt_signUp)
        signUpBtn.setOnClickListener {
            startActivity(Intent(this, TermsAndConditionsActivity::class.java))
        }

        val googleSignInBtn = findViewById<SignInButton>(R.id.google_oauth_sign_in)
        googleSignInBtn.setOnClickListener {
            // Requesting the ID token with the web client ID is what lets onActivityResult read
            // account.idToken, which firebaseAuthWithGoogle turns into a Firebase credential.
            val GSO = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            val GSC = GoogleSignIn.getClient(this, GSO)
            val signInIntent = GSC.signInIntent
            // onActivityResult matches this request code to recognise the Google result and
            // ignores results with any other code.
            startActivityForResult(signInIntent, 691)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A failed or cancelled Google task throws its ApiException from getResult, and the catch
        // block reports it.
        if (requestCode==691) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            if (task.isComplete) {
                try {
                    val account = task.getResult(com.google.android.gms.common.api.ApiException::class.java)!!
                    val idToken: String = account.idToken!!
                    firebaseAuthWithGoogle(idToken)
                } catch (e: com.google.android.gms.common.api.ApiException) {
                    AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Failed to sign in to Google. Please check your internet connection and try again. Please report this issue at help@appsupport.example")
                        .setPositiveButton("OK") { _, _ ->
                            // do nothing
                        }
                        .show()
                }
            }
        }
    }
    private fun firebaseAuthWithGoogle(idToken: String) {
        // A Google ID token alone, with no access token, is used to build the Firebase credential.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d("SIGNIN", "signInWithCredential:success")
                    // This is read only after a successful credential sign-in, and the user!!
                    // below relies on it being set by then.
                    val user = auth.currentUser
                    val firestore = FirebaseFirestore.getInstance()
                    val collection = "users"
                    val reference = firestore.collection(collection)
                    // Each user's document in the users collection is keyed by their uid, and its
                    // presence marks an already registered account.
                    reference.document(user!!.uid).get().addOnSuccessListener { document ->
                        Log.d("SIGNIN", "${document.data}")
                        // document.data is null when no document exists, and a null in a string
                        // template renders as the text "null". So this is false only for a missing
                        // document; an existing document with no fields renders as "{}" and still
                        // counts as existing.
                        val doesUserExist = "${document.data}" != "null"
                        if (doesUserExist) {
                            Toast.makeText(this, "Login Successful", Toast.LENGTH_SHORT).show()
                            startActivity(Intent(this, MainHomepageActivity::class.java))
                        } else {
                            // For a new Google user, Proceed starts registration, while Cancel
                            // signs them out of Firebase so they are not left signed in without a
                            // users document.
                            AlertDialog.Builder(this)
                                .setTitle("Ohhh noooo!!!")
                                .setMessage("It seems like you're a newbie. Welcome, ${user.displayName}! Tap or click Proceed if you wish continue with your registration.")
                                .setPositiveButton("Proceed") { _, _ ->
                                    val intent = Intent(this, TermsAndConditionsActivity::class.java)
                                    // TermsAndConditionsActivity reads this extra and forwards it
                                    // to SignUpActivity.
                                    intent.putExtra("provider", "Google")
                                    startActivity(intent)
                                }
                                .setNegativeButton("Cancel"){_, _ ->
                                    auth.signOut()
                                }
                                .show()
                        }
                    }.addOnFailureListener {
                        Toast.makeText(this, "Failed to get user information", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // If sign in fails, display a message to the user.
                    AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Authentication failed. Please check your internet connection and try again. If you see this too many times,please report this issue at help@appsupport.example.")
                        .setPositiveButton("OK") { _, _ ->
                            // do nothing
                        }
                        .show()
                }
            }
    }

    /**
     * Runs on every start, not just the first, so returning to this screen also redirects a
     * signed-in user with a verified email. An unverified user stays here with a reminder.
     */
    public override fun onStart() {
        super.onStart()
        val currentUser = auth.currentUser
        if (currentUser != null) {
            if (currentUser.isEmailVerified) {
                Toast.makeText(this, "Welcome back, ${currentUser.displayName}!", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, MainHomepageActivity::class.java))
            } else {
                Toast.makeText(this, "Please verify your email first.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun signIn() {
        // Both fields must be non-blank, and a blank one stops here before any Firebase call is
        // made.
        if (useremailInput.text.isNullOrBlank() || passwordInput.text.isNullOrBlank()) {
            Toast.makeText(this, "Please fill in all required fields.", Toast.LENGTH_SHORT).show()
        } else {
            // The string templates turn the Editable contents into plain Strings for the Firebase
            // call.
            val useremail = "${useremailInput.text}"
            val password = "${passwordInput.text}"

            auth.signInWithEmailAndPassword(useremail, password)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        val user = auth.currentUser!!
                        // A correct password alone does not open the home screen; the user stays
                        // signed in to Firebase but is held here until the email is verified.
                        if (user.isEmailVerified) {
                            Toast.makeText(
                                this,
                                "Login Successful",
                                Toast.LENGTH_SHORT
                            ).show()
                            startActivity(
                                Intent(
                                    this,
                                    MainHomepageActivity::class.java
                                )
                            )
                        } else {
                            Toast.makeText(
                                this,
                                "Please verify your email first.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // Every failed task lands here, not only wrong credentials, so a network
                        // error shows this same message.
                        Toast.makeText(
                            this,
                            "Email or Password is incorrect.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

        }
    }
}
