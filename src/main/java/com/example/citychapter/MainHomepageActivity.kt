/*
 * Hosts the four main tabs in one container and swaps them from the bottom navigation. At start it
 * also sets the device up for push messages. Each fragment is created once with the activity and
 * reused, so switching tabs puts the same instance back into the container. On create, the home
 * tab is shown under the tag "HOME", which HomeFragment looks up when it reloads itself. The
 * messaging token is then saved into the user's document, and the device is subscribed to the
 * topic "everyone".
 */
package com.example.citychapter

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

class MainHomepageActivity : AppCompatActivity(){

    /**
     * Held for the activity's lifetime, so a tab keeps the same fragment object across switches.
     */
    private val homeFragment = HomeFragment()
    private val messageFragment = MessagesFragment()
    private val notificationsFragment = NotificationsFragment()
    private val accountFragment = AccountFragment()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.homepage_main)

        //set current fragment to home
        replaceFragment(homeFragment,"HOME")

        // The token arrives asynchronously; a failure is logged and nothing is saved.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d("FCM","Fetching FCM registration token failed",task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Save the token for this user
            val msg = token.toString()
            Log.d("FCM","FCM registration token received")
            val auth = FirebaseAuth.getInstance()
            val userID = auth.currentUser!!.uid
            // Firestore update changes only the named field and fails if the user document does
            // not exist; any failure shows a long toast.
            FirebaseFirestore.getInstance().collection("users")
                .document(userID)
                .update("fcmToken",msg)
                .addOnFailureListener {
                    Toast.makeText(this,"It seems that you can't receive notifications, please check your internet connection.",Toast.LENGTH_LONG).show()
                }
        })

        FirebaseMessaging.getInstance().subscribeToTopic("everyone")
        
        val bottomNav = findViewById<BottomNavigationView>(R.id.main_nav_menu)
        
        bottomNav.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{


            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when(item.itemId){
                    R.id.accountNavMenu->replaceFragment(accountFragment,"ACCOUNT")
                    R.id.homeNavMenu->{
                        // Scrolls the last home list to the top before replacing, so tapping home
                        // while already on it jumps back to the newest posts.
                        HomeFragment.globalRecyclerView?.smoothScrollToPosition(0)
                        replaceFragment(homeFragment,"HOME")
                    }
                    R.id.messagesNavMenu->replaceFragment(messageFragment,"MESSAGE")
                    R.id.notificationsNavMenu->replaceFragment(notificationsFragment,"NOTIFICATIONS")
                }
                // Returning true for every item marks the tapped item as selected.
                return true
            }

        })
        

        
    }
    
    /**
     * A null fragment is skipped. The tag lets other code find the fragment with
     * findFragmentByTag, as HomeFragment does with "HOME".
     */
    private fun replaceFragment(fragment: Fragment?,tag: String){
        if (fragment != null){
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragmentContainer,fragment,tag)
            transaction.commit()
        }
    }

}
