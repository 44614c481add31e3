/*
 * Acts as a gate before registration. The checkbox listener enables Next and colours it primary
 * when checked, and disables and greys it when unchecked. Next opens SignUpActivity, passing on a
 * "provider" extra of "Google" from SignInActivity, and drops any other value.
 */
package com.example.citychapter

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

class TermsAndConditionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.terms_and_conditions)

        val agreementBox = findViewById<CheckBox>(R.id.terms_and_conditions)
        val backBtn = findViewById<ImageButton>(R.id.btn_back)

        // Read once at creation, and null when the screen was opened from the plain sign-up link.
        val provider = intent.getStringExtra("provider")

        val nextBtn = findViewById<Button>(R.id.btn_next)
        var agreementFlag : Boolean = false
        backBtn.setOnClickListener {
            finish()
        }

        agreementBox.setOnCheckedChangeListener { _, isChecked ->
            agreementFlag = isChecked
            nextBtn.isEnabled = agreementFlag
            if (isChecked) {
                nextBtn.setBackgroundColor(nextBtn.context.resources.getColor(R.color.colorPrimary))
            } else {
                nextBtn.setBackgroundColor(nextBtn.context.resources.getColor(R.color.colorMonotone2))
            }
        }

        nextBtn.setOnClickListener {
            val intent = Intent(this, SignUpActivity::class.java)
            if (provider == "Google") {
                intent.putExtra("provider", "Google")
            }
            startActivity(intent)
        }
    }
}
