/*
 * Shows a notifications screen as a ListView filled through Notifications_CardAdapter from a list
 * of Notifications_CardModel entries built in code. A meetups button closes this activity,
 * returning to whatever started it. A no-notifications label is shown only when the list is empty.
 */
package com.example.citychapter.OldStuff

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.citychapter.R

class NotificationsActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.homepage_notifications)

        //Initialization

        val listview = findViewById<ListView>(R.id.lst_notifications)
        // The cards are added in code right after this, so the list holds eight fixed entries:
        // four distinct cards, each added twice.
        val cards: MutableList<Notifications_CardModel> = ArrayList<Notifications_CardModel>()
        val noitems = findViewById<TextView>(R.id.txt_noNotificationsYet)

        //Tester Variables
        cards.add(Notifications_CardModel("Smart City on the Rise!", "Juan dela Cruz", "Oct. 14"))
        cards.add(Notifications_CardModel("Baguio COVID Free!", "Juan dela Cruz", "Unkown"))
        cards.add(Notifications_CardModel("Raffle Draw Tonight!", "Juan dela Cruz", "Oct. 14"))
        cards.add(Notifications_CardModel("Meet and Greet with Nori Balt!", "Juan dela Cruz", "Oct. 13"))
        cards.add(Notifications_CardModel("Smart City on the Rise!", "Juan dela Cruz", "Oct. 14"))
        cards.add(Notifications_CardModel("Baguio COVID Free!", "Juan dela Cruz", "Unkown"))
        cards.add(Notifications_CardModel("Raffle Draw Tonight!", "Juan dela Cruz", "Oct. 14"))
        cards.add(Notifications_CardModel("Meet and Greet with Nori Balt!", "Juan dela Cruz", "Oct. 13"))

        //Card Adapter
        val adapter = Notifications_CardAdapter(this, R.layout.notification_item, cards)
        listview.adapter = adapter

        //Button Declaration

        val meetups = findViewById<Button>(R.id.btn_meetups)

        meetups.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // finish() closes this screen rather than starting a new MeetupsActivity, so the
                // user goes back to the previous screen instead of stacking another one.
                this@NotificationsActivity.finish()
            }
        })

        // With the eight fixed cards this check always takes the else branch; INVISIBLE hides the
        // label but keeps its layout space.
        if (cards.isEmpty()) {
            noitems.visibility = View.VISIBLE
        }else{
            noitems.visibility = View.INVISIBLE
        }
    }
}
