/*
 * Shows the country code passed from the previous step, lets the user pick a city, and saves it as
 * the city field of their usersSettings document in Firestore. The radio listener stores the
 * choice in a local string that the confirm button reads. After a successful write the screen
 * returns RESULT_OK to its caller and closes, and after a failure it stays open and shows an error
 * dialog.
 */
package com.example.citychapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class EnvironmentVar2 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.environment2)

        // This is null when the activity was started without the selected extra, and the label
        // then shows no text.
        val countryCode = intent.getStringExtra("selected")

        val backBtn = findViewById<ImageButton>(R.id.btn_back)
        backBtn.setOnClickListener {
            // Closing without setResult gives the caller RESULT_CANCELED, so the country screen
            // stays open.
            finish()
        }

        val initialSelectedTxt = findViewById<TextView>(R.id.txt_selected_country_initials)
        initialSelectedTxt.text = countryCode

        val auth = FirebaseAuth.getInstance()
        // A signed-in user is required; !! throws when currentUser is null.
        val userID = auth.currentUser!!.uid

        // It stays empty until a radio button is checked, which keeps the confirm button on the
        // notice dialog.
        var selectedCity = ""

        val radioGroup = findViewById<RadioGroup>(R.id.city_list)
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.btn_Baguio -> {
                    selectedCity = "Baguio"
                }
                R.id.btn_Tarlac -> {
                    selectedCity = "Tarlac"
                }
                else -> {
                    selectedCity = "HACK CITY"
                }
            }
        }



        val confirmBtn = findViewById<Button>(R.id.btn_envVar2)
        confirmBtn.setOnClickListener {
            if (selectedCity.isBlank()) {
                AlertDialog.Builder(this)
                    .setTitle("Notice")
                    .setMessage("Please select a city.")
                    .setPositiveButton(
                        "Okay"
                    ) { _, _ -> }
                    .show()
            }else{

                // This form of update changes only the city field and fails if the document is
                // missing.
                FirebaseFirestore.getInstance().collection("usersSettings").document(userID)
                    .update("city", selectedCity)
                    .addOnSuccessListener {
                        // EnvironmentVar1 waits for RESULT_OK under request code 96 so it can
                        // close as well; the empty Intent carries no data.
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }
                    .addOnFailureListener {
                        AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage("Something went wrong. Please check your internet connection and try again. If you see this error too many times, please report this issue at help@appsupport.example")
                            .setPositiveButton(
                                "Okay"
                            ) { _, _ -> }
                            .show()
                    }
            }
        }
    }
}
