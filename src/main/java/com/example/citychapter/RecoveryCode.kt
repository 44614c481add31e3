/*
 * Shows the recovery code screen. Tapping the confirm button opens the sign-in screen on top of
 * it.
 */
package com.example.citychapter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class RecoveryCode: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.recovery_code)
        val confirm = findViewById<Button>(R.id.btn_confirmReset)

        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // This activity is not finished, so back returns to it.
                startActivity(Intent(this@RecoveryCode, SignInActivity::class.java))
            }
        })

    }
}
