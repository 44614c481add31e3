/*
 * Hosts one of two support fragments in helpFragmentContainer, starting with the email ticket
 * form. The switch button toggles between them and changes the label to name the other option,
 * asking for confirmation in a dialog only when moving to chat. The back button finishes the
 * activity.
 */
package com.example.citychapter

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

class HelpActivity : AppCompatActivity() {
    /**
     * Created once per activity instance and reused, so each switch reattaches the same fragment
     * object.
     */
    val ticketFragment = TicketFragment()
    val chatSupportFragment = ChatSupportFragment()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help)
        replaceFragment(ticketFragment)
        val switchButton = findViewById<ImageButton>(R.id.btn_switch_help)
        val switchTxt = findViewById<TextView>(R.id.txt_switch_help)
        // true while the email (ticket) support fragment is shown
        var isTicketShown = true
        val backButton: ImageButton = findViewById(R.id.btn_back)
        backButton.setOnClickListener{
            finish()
        }

        switchButton.setOnClickListener{
            if (isTicketShown) {
                AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Sadly, Support Chat is not yet supported. We will inform you once it is available. Please visit our website at support-site.example. Thank you!")
                    .setPositiveButton("Proceed") { _, _ ->
                        isTicketShown = false
                        switchTxt.text = "Switch to Email Support"
                        replaceFragment(chatSupportFragment)
                    }
                    .setNegativeButton("Cancel") { _, _ -> }
                    .show()
            } else {
                // Returning to email support needs no confirmation.
                isTicketShown = true
                switchTxt.text = "Switch to Chat Support"
                replaceFragment(ticketFragment)
            }
        }
    }
    /**
     * A null fragment is ignored; otherwise replace removes whatever the container holds, so only
     * one fragment shows.
     */
    fun replaceFragment(fragment: Fragment?) {
        if (fragment != null) {
            val transaction: FragmentTransaction = getSupportFragmentManager().beginTransaction()
            transaction.replace(R.id.helpFragmentContainer, fragment)
            transaction.commit()
        }
    }
}
