/*
 * Shows the meetups home screen and wires its navigation: a notifications button and a floating
 * create-post button each start another activity, and an options button opens a popup menu. The
 * activity is the popup's own listener, so menu clicks come back to onMenuItemClick, which maps
 * each menu id to a screen to start; sign-out first clears the Firebase session. onCreate reads
 * the current Firebase user, so it needs a signed-in user before it runs.
 */
package com.example.citychapter.OldStuff

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.citychapter.AboutActivity
import com.example.citychapter.AccountSettingsActivity
import com.example.citychapter.CreatePostActivity
import com.example.citychapter.HelpActivity
import com.example.citychapter.R
import com.example.citychapter.SignInActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class MeetupsActivity : AppCompatActivity(), PopupMenu.OnMenuItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.homepage_meetups)

        //Initialization

        val list = findViewById<ListView>(R.id.lst_meetups)
        val items: MutableList<Meetup_CardModel> = ArrayList<Meetup_CardModel>()
        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        // The !! throws a NullPointerException if no user is signed in, so this screen must only
        // be reached after sign-in.
        val userID: String = auth.currentUser!!.uid
        val noitems = findViewById<TextView>(R.id.txt_noRecordsYet)
        val notif = findViewById<Button>(R.id.btn_notifications)

        //Button Declaration

        //Notifications Activity
        notif.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                val intent = Intent(this@MeetupsActivity, NotificationsActivity::class.java)
                startActivity(intent)
            }
        })

        //Create Post Activity
        val createPostBtn = findViewById<FloatingActionButton>(R.id.create_post)
        createPostBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                val intent = Intent(this@MeetupsActivity, CreatePostActivity::class.java)
                startActivity(intent)
            }
        })

        val optmenu = findViewById<Button>(R.id.btn_optMenu)
        optmenu.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // The popup is anchored to the clicked button v, so the menu opens next to it; a
                // new popup is built on every click.
                val popup =  PopupMenu(this@MeetupsActivity, v)
                popup.setOnMenuItemClickListener(this@MeetupsActivity)
                popup.inflate(R.menu.options_menu)
                popup.show()
            }
        })

    }

    fun showOptionsMenu (view: View){

    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Returning true marks the click as handled, and the else branch returns false for any id
        // not listed here; a null item throws at the !!.
        when (item!!.itemId){
            R.id.itm_accountSettings -> {
                startActivity(Intent(this, AccountSettingsActivity::class.java))
            }
            R.id.itm_help ->{
                startActivity(Intent(this, HelpActivity::class.java))
            }
            R.id.itm_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            R.id.itm_signout -> {
                // Signing out before opening SignInActivity means the sign-in screen starts with
                // no current user.
                FirebaseAuth.getInstance().signOut()
                startActivity((Intent(this, SignInActivity::class.java)))
            }
            else ->{
                return false
            }
        }
        return true
    }
}
