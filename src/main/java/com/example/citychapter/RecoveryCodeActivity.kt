/*
 * Shows the same recovery code layout as RecoveryCode, but sets no click handlers.
 */
package com.example.citychapter

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class RecoveryCodeActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recovery_code)
    }
}
