/*
 * Error screen whose back button closes it and whose report text opens HelpActivity on top,
 * without finishing this screen.
 */
package com.example.citychapter

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ErrorPopActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.error)
        val back = findViewById<Button>(R.id.btn_back)
        val report = findViewById<TextView>(R.id.report)

        back.setOnClickListener {
            finish()
        }

        report.setOnClickListener {
            // Because this screen is not finished here, leaving the help screen comes back to it.
            startActivity(Intent(this, HelpActivity::class.java))
        }
    }
}
