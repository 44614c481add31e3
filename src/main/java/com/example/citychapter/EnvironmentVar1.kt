/*
 * Lets a signed-in user pick a country, saves its name and two-letter code to their usersSettings
 * document in Firestore, then opens EnvironmentVar2 with the code. The radio listener and the
 * button listener share two local strings captured by their closures, so the button can go on only
 * after a choice has set them. EnvironmentVar2 is started with request code 96, and when it
 * returns RESULT_OK this screen also returns RESULT_OK and closes, so both steps leave the stack
 * together.
 */
package com.example.citychapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class EnvironmentVar1 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.environment1)

        val backBtn = findViewById<ImageButton>(R.id.btn_back)
        backBtn.setOnClickListener {
            finish()
        }

        val auth = FirebaseAuth.getInstance()
        // A signed-in user is required here; with no current user the !! throws and the screen
        // fails to open.
        val userID = auth.currentUser!!.uid

        // Both start empty so the button's isNotBlank check shows the notice dialog until a radio
        // button has been checked.
        var selectedCountry = ""
        var initial = ""

        val radioGroup = findViewById<RadioGroup>(R.id.country_list)
        // Each check maps a button id to a display name and its code, e.g. btn_PH gives
        // Philippines and PH, and the two values are always set together.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.btn_ID -> {
                    selectedCountry = "Indonesia"
                    initial = "ID"
                }
                R.id.btn_MY -> {
                    selectedCountry = "Malaysia"
                    initial = "MY"
                }
                R.id.btn_PH -> {
                    selectedCountry = "Philippines"
                    initial = "PH"
                }
                R.id.btn_SG -> {
                    selectedCountry = "Singapore"
                    initial = "SG"
                }
                R.id.btn_TH -> {
                    selectedCountry = "Thailand"
                    initial = "TH"
                }
                else -> {
                    selectedCountry = "HACK"
                    initial = "??"
                }
            }
        }

        val nextBtn = findViewById<Button>(R.id.btn_envVar1)
        nextBtn.setOnClickListener {
            if (selectedCountry.isNotBlank() && initial.isNotBlank()){

                // Only these two keys go into the map, so update changes country and
                // initialCountry and leaves the document's other fields as they are.
                val countrylist = HashMap<String, Any>()
                countrylist["country"] = selectedCountry
                countrylist["initialCountry"] = initial

                // A Firestore update fails if the document for userID does not exist, and that
                // failure goes to the error dialog rather than creating the document.
                FirebaseFirestore.getInstance().collection("usersSettings").document(userID)
                    .update(countrylist)
                    .addOnSuccessListener {
                        // The next step opens only after the write succeeds, and it carries the
                        // code under the key selected, which EnvironmentVar2 reads for its label.
                        val intent = Intent(this, EnvironmentVar2::class.java)
                        intent.putExtra("selected", initial)
                        // 96 links this request to the check in onActivityResult.
                        startActivityForResult(intent, 96)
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
            }else{
                AlertDialog.Builder(this)
                    .setTitle("Notice")
                    .setMessage("Please select a country.")
                    .setPositiveButton(
                        "Okay"
                    ) { _, _ -> }
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // City selection finished: pass the result on and close this step too
        if (requestCode == 96){
            // Any other result, such as the user backing out of the city step, leaves this screen
            // open so another country can be picked.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
        }
    }
}
