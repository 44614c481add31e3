/*
 * Shows the about screen: the back button closes the activity, and tapping the logo image five
 * times in a row opens an alert dialog, after which the count starts over.
 */
package com.example.citychapter

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about)

        /*
        * Back Button
        * */
        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        btnBack.setOnClickListener{
            finish()
        }

        // Taps left before the dialog. It is a local of this onCreate call, so a recreated
        // activity starts again at 5. Trace: taps one to four take it 5→4→3→2→1, and the fifth tap
        // finds 1 and shows the dialog.
        var clicked = 5
        val claudeMonetLogo = findViewById<ImageView>(R.id.CityChapterLogo)
        claudeMonetLogo.setOnClickListener{
            if(clicked <= 1){
                val customAlert = AlertDialog.Builder(this)
                customAlert.setTitle("Boring Easter Egg")
                customAlert.setMessage("#########################\n##  City Chapter 2021                  ##\n##  All Rights Reserved                ##\n##  Alex R. Sample                      ##\n##  Jordan P. Example                 ##\n##  Casey L. Placeholder            ##\n##########################")
                customAlert.show()
                // Setting it back to 5 means each later dialog again needs five taps.
                clicked = 5
            }else{
                clicked--
            }
        }
    }
}
