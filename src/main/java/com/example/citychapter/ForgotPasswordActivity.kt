/*
 * Sends a Firebase password-reset email to the typed address, then opens the sign-in screen with
 * that address. A toast is shown instead when the field is blank or the request fails. The screen
 * also links to the terms screen as the start of sign-up, and its back button closes it.
 */
package com.example.citychapter

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth

class ForgotPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_password)

        val emailInput = findViewById<TextInputEditText>(R.id.txt_resetEmailAddress)
        val resetPasswordBtn = findViewById<Button>(R.id.btn_resetEmail)
        val auth = FirebaseAuth.getInstance()
        val backBtn = findViewById<ImageButton>(R.id.btn_back)

        resetPasswordBtn.setOnClickListener {
            // Only blank input is refused here; Firebase decides whether the address is usable,
            // and its failure reaches the else branch below.
            if (emailInput.text.toString().isNotBlank()){
                auth.sendPasswordResetEmail(emailInput.text.toString()).addOnCompleteListener(
                    OnCompleteListener { task ->
                        if (task.isSuccessful){
                            Toast.makeText(this, "Please check your email to reset your password.", Toast.LENGTH_SHORT).show()
                            // Sign-in opens as a new activity while this one stays on the stack
                            // underneath.
                            val intent = Intent(this, SignInActivity::class.java )
                            // The field is read again when the task completes, so this passes
                            // whatever text is there at that moment, which may differ from the
                            // address that was sent.
                            intent.putExtra("Email", emailInput.text.toString())
                            startActivity(intent)
                        }else{
                            Toast.makeText(this, "Please enter a valid email and try again.", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }else{
                Toast.makeText(this, "Please enter a valid email.", Toast.LENGTH_SHORT).show()
            }

        }

        val signUpBtn = findViewById<TextView>(R.id.txt_signUp)
        signUpBtn.setOnClickListener {
            val intent = Intent(this, TermsAndConditionsActivity::class.java )
            startActivity(intent)
        }

        backBtn.setOnClickListener {
            finish()
        }

    }
}
