/*
 * Collects a help topic from a radio group and a free-text message, then saves a ticket record to
 * Firestore before offering an email app. The radio listener writes the chosen topic into a local
 * variable that the send handler reads, because both closures capture it. Send checks that a topic
 * and a non-blank message are present, then hands them to sendEmailIntent. That method builds the
 * send intent, makes a random 8-character code for both the stored record and the email subject,
 * and writes the record with a server timestamp.
 */
package com.example.citychapter

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import kotlin.random.Random

// Help ticket form: stores the ticket and hands it to an email app
class TicketFragment : Fragment() {
    /**
     * Read once when the fragment is constructed, so a user must already be signed in; the !!
     * throws otherwise, and a later account change is not seen.
     */
    private val userID = FirebaseAuth.getInstance().currentUser!!.uid;

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout
        val view = inflater.inflate(
                R.layout.fragment_ticket, container, false
        )

        val message = view.findViewById<TextInputEditText>(R.id.txt_help_message)
        // A fresh variable is made each time the view is created; the listener and the send
        // handler share it through their closures.
        var topic = ""

        val topics = view.findViewById<RadioGroup>(R.id.radioGroup)

        // clearCheck() also fires this listener with -1, which leaves topic blank again (not
        // chosen).
        topics.setOnCheckedChangeListener { _, i ->
            if (i == R.id.radio_btn_report) {
                // Each label is stored in the record's topic field and also begins the email
                // subject, e.g. "Report/s #Ticket: aB3x9QzK".
                topic = "Report/s"
            } else if (i == R.id.radio_btn_concern) {
                topic = "Concern/s"
            } else if (i == R.id.radio_btn_suggestion) {
                topic = "Suggestion/s"
            } else if (i == R.id.radio_btn_account) {
                topic = "Account"
            } else if (i == R.id.radio_btn_other) {
                topic = "Other/s"
            } else if (i == -1) {
                topic = ""
            } else {
                topic = "HACK"
            }
        }

        val cancelBtn = view.findViewById<Button>(R.id.btn_cancel)

        cancelBtn.setOnClickListener {
            // Cancel only resets the form; nothing is stored or sent.
            topics.clearCheck()
            message.text?.clear()
        }

        val sendBtn = view.findViewById<Button>(R.id.btn_post)

        sendBtn.setOnClickListener {
            // message.text can be null, so isNullOrBlank rejects both a null and a whitespace-only
            // message; toString below runs only on non-blank text.
            if(topic.isNotBlank() && !message.text.isNullOrBlank()){
                sendEmailIntent(topic, message.text.toString())
            }else {
                // Uses the fragment's context; the dialog has no buttons, so it stays open until
                // the user dismisses it with back or by tapping outside it.
                AlertDialog.Builder(context)
                        .setTitle("Error")
                        .setMessage("Please fill all empty fields.").show()
            }
        }

        return view
    }

    private fun sendEmailIntent(topic: String, message: String){
        if (topic.isNotBlank()) {
            if (message.isNotBlank()){

                // The same code goes into the Firestore record and the email subject, which ties a
                // received email to its stored entry.
                val ticket = generateTicket()
                val intent = Intent(Intent.ACTION_SEND)
                intent.data = Uri.parse("mailto:")
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "$topic #Ticket: $ticket")
                intent.putExtra(Intent.EXTRA_TEXT, message)

                // The email chooser opens only after Firestore accepts the write; on failure no
                // email is offered and only the toast is shown. Either waits for this form to be
                // still shown.
                FirebaseFirestore.getInstance().collection("helpTickets")
                        .add(hashMapOf(
                                "ticket" to ticket,
                                "topic" to topic,
                                "message" to message,
                                "user" to userID,
                                "timestamp" to FieldValue.serverTimestamp()
                        ))
                        .addOnSuccessListener {
                            if (isAdded) startActivity(Intent.createChooser(intent, "Choose an Email provider"))
                        }
                        .addOnFailureListener{
                            if (isAdded) Toast.makeText(context, "Something went wrong, please check your internet connection and try again.", Toast.LENGTH_SHORT).show()
                        }

            }else {
                Toast.makeText(context, "Please enter your message.", Toast.LENGTH_SHORT).show()
            }
        }else {
            Toast.makeText(context, "Please select a category", Toast.LENGTH_SHORT).show()
        }

    }

    // generate a random 8-character ticket code
    private fun generateTicket() : String {
        val characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz"
        var ticket = ""
        for (i in 1..8) {
            // The upper bound of nextInt is exclusive, so for 62 characters the index ranges 0 to
            // 61.
            val randomIndex = Random.nextInt(0, characters.length)
            // Each of the 8 places draws from 62 symbols, giving 62^8 possible codes; this method
            // does not check whether a code is already stored.
            ticket += characters[randomIndex]
        }
        return ticket
    }

}
