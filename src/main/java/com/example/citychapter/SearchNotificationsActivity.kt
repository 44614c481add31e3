/*
 * Shows the notifications meant for everyone or for the signed-in user, newest first, and filters
 * them by title or peek text as the user types. A live Firestore listener rebuilds
 * notificationsIndex, the full set, on each snapshot. It then refills notifications, the adapter's
 * list, with the entries that match the current search text. onQueryTextChange applies the same
 * title-or-peek match on each keystroke. The listener is kept in notificationsListener and removed
 * in onDestroy.
 */
package com.example.citychapter

import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

class SearchNotificationsActivity : AppCompatActivity(){
    /**
     * Null until onCreate attaches the snapshot listener.
     */
    private var notificationsListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_notifications)
        // The back button closes the search screen
        val backBtn = findViewById<ImageButton>(R.id.btn_back)
        backBtn.setOnClickListener{
            finish()
        }
        val notificationsList = findViewById<RecyclerView>(R.id.list_search_notifications)
        val btnSearch = findViewById<SearchView>(R.id.btn_search_notifications)
        // notificationsIndex is the full result and the source for searches; notifications is the
        // subset the adapter shows, changed in place and followed by notifyDataSetChanged.
        val notificationsIndex: java.util.ArrayList<NotificationItemModel> = arrayListOf()
        val notifications: java.util.ArrayList<NotificationItemModel> = arrayListOf()

        val adapter = NotificationItemAdapter(this, notifications)
        notificationsList.adapter = adapter
        notificationsList.layoutManager = LinearLayoutManager(this)

        // Listen for notifications addressed to everyone or to this user
        val auth = FirebaseAuth.getInstance()
        // Throws if no user is signed in.
        val userID = auth.currentUser!!.uid

        val db = FirebaseFirestore.getInstance()
        // whereIn matches documents whose reference is either "everyone" or this user's ID, so
        // broadcast and personal notifications come in one query.
        notificationsListener = db.collection("notifications").whereIn("reference", listOf("everyone", userID)).orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    // On error the lists keep what the last snapshot gave them.
                    return@addSnapshotListener
                }

                // Each snapshot rebuilds both lists, so the whole result set is replaced.
                notifications.clear()
                notificationsIndex.clear()
                // Each document in the snapshot, in timestamp order, becomes one model that also
                // carries its document ID.
                for (ms in value!!) {
                    notificationsIndex.add(
                        NotificationItemModel(ms.get("avatar").toString(),
                            ms.get("title").toString(), ms.get("description").toString(), ms.id))
                }

                // The visible list is the index filtered by the search text still shown (all of
                // it while the text is empty).
                val query = btnSearch.query.toString().toLowerCase()
                // Example: with "sale" typed, a notification titled "Summer Sale" stays, since its
                // lowercased title "summer sale" contains it.
                notifications.addAll(notificationsIndex.filter { it.title.toLowerCase().contains(query) || it.peek.toLowerCase().contains(query) })
                adapter.notifyDataSetChanged()
            }

        btnSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Title is checked before peek; the else-if chain adds each notification once even if
            // both match. Empty text restores the whole index.
            override fun onQueryTextChange(newText: String): Boolean {
                if(newText.length > 0){
                    notifications.clear()
                    // Logs the query and every entry's title and peek on each keystroke.
                    Log.d("SEARCH", newText.toLowerCase())
                    for(i in notificationsIndex){
                        Log.d("SEARCH", i.title)
                        Log.d("SEARCH", i.peek)
                        if (i.title.toLowerCase().contains(newText.toLowerCase())){
                            notifications.add(i)
                        } else if(i.peek.toLowerCase().contains(newText.toLowerCase())) {
                            notifications.add(i)
                        }
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    notifications.clear()
                    notifications.addAll(notificationsIndex)
                    adapter.notifyDataSetChanged()
                }
                return true
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further snapshots after the screen is gone, so the lists and adapter are no longer
        // changed.
        notificationsListener?.remove()
    }
}
