/*
 * Shows the signed-in user's friends in a list that narrows as they type into a search box. A live
 * Firestore listener watches this user's rows in "friends", newest first. For each row it fetches
 * the matching "users" document. Each loaded profile becomes a MessageListModel in friendsIndex,
 * the full set, and also goes into friendsList, the list the adapter shows, if it matches the
 * current search text. The query listener rebuilds friendsList from friendsIndex on every
 * keystroke, and the snapshot listener is removed in onDestroy.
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
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class SearchFriendActivity : AppCompatActivity() {
    /**
     * Kept so onDestroy can detach the snapshot listener; it stays null until onCreate attaches
     * it.
     */
    private var friendsListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_friends)
        // The back button closes the search screen
        val backBtn = findViewById<ImageButton>(R.id.btn_back)
        backBtn.setOnClickListener{
            finish()
        }

        val auth = FirebaseAuth.getInstance()
        // Throws if no user is signed in, so this screen must only be opened after sign-in.
        val userID = auth.currentUser!!.uid

        val messageList = findViewById<RecyclerView>(R.id.list_search_friends)
        val btnSearch = findViewById<SearchView>(R.id.btn_search_friends)

        // friendsIndex holds every loaded friend and is the source each search filters from;
        // friendsList is the subset the adapter is bound to, so it is changed in place and
        // followed by notifyDataSetChanged.
        val friendsIndex = arrayListOf<MessageListModel>()
        val friendsList: java.util.ArrayList<MessageListModel> = arrayListOf()
        val adapter = MessageListAdapter(this, friendsList)
        messageList.adapter = adapter
        messageList.layoutManager = LinearLayoutManager(this)


        // Listen for the user's friends and load each friend's profile
        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        // Holds the newest snapshot so each profile callback can tell whether it still belongs to
        // it.
        var latest: QuerySnapshot? = null
        // Matches rows whose userID is this user, newest timestamp first; each row's reference
        // field is used as the friend's document ID in users.
        friendsListener = db.collection("friends").whereEqualTo("userID", userID).orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener{ value: QuerySnapshot?, e: FirebaseFirestoreException? ->

                if(e!= null){
                    // On error the lists keep what the last snapshot gave them.
                    Log.e("FRIENDS", e.toString())
                    return@addSnapshotListener
                }

                // Each snapshot replaces both lists, and profiles still loading for an earlier
                // snapshot are dropped, so a change in the friends collection never leaves
                // duplicates from the previous snapshot.
                latest = value
                friendsList.clear()
                friendsIndex.clear()

                // One profile fetch per friend row; the fetches may complete in a different order
                // than the rows, so the shown order can differ from timestamp order.
                for(doc in value!!){
                    db.collection("users").document(doc.get("reference").toString()).get()
                        .addOnSuccessListener{
                            // Example: snapshot A lists X and Y, and snapshot B arrives before Y's
                            // profile; latest is now B, so Y's callback from A returns here, while
                            // B's own fetches fill the lists.
                            if (value !== latest) return@addOnSuccessListener
                            friendsIndex.add(
                                MessageListModel(doc.get("reference").toString(),
                                    it.get("username").toString(),
                                    it.get("username").toString(),
                                    it.get("firstname").toString()+" "+it.get("lastname").toString()
                                )
                            )
                            // A separate copy goes to the visible list so friends appear while
                            // loading, when it matches the search text still shown (any does while
                            // the text is empty).
                            val query = btnSearch.query.toString().toLowerCase()
                            val friend = friendsIndex.last()
                            // Uses the same four fields and lowercasing as onQueryTextChange, so a
                            // friend loaded mid-search shows exactly when typing that text would
                            // show it.
                            if (listOf(friend.peekMessage, friend.senderID, friend.displayName, friend.username).any { f -> f.toLowerCase().contains(query) }) friendsList.add(
                                MessageListModel(doc.get("reference").toString(),
                                    it.get("username").toString(),
                                    it.get("username").toString(),
                                    it.get("firstname").toString()+" "+it.get("lastname").toString()
                                )
                            )
                            // Redraws after each profile so friends appear one by one as they
                            // load.
                            adapter.notifyDataSetChanged()
                        }
                    adapter.notifyDataSetChanged()
                }
            }

        friendsList.addAll(friendsIndex)
        adapter.notifyDataSetChanged()

        btnSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning true marks the submit as handled, so the SearchView takes no default
                // action; filtering happens as the text changes.
                return true
            }

            // Rebuilds friendsList from friendsIndex; the else-if chain adds each friend once even
            // when several fields match, e.g. "an" matches username "anna" and display name "Anna
            // Lee" but adds her once. Empty text restores the whole index.
            override fun onQueryTextChange(newText: String): Boolean {
                if(newText.length > 0){
                    friendsList.clear()
                    for(i in friendsIndex){
                        if(i.peekMessage.toLowerCase().contains(newText.toLowerCase())) {
                            friendsList.add(i)
                        } else if(i.senderID.toLowerCase().contains(newText.toLowerCase())) {
                            friendsList.add(i)
                        } else if(i.displayName.toLowerCase().contains(newText.toLowerCase())) {
                            friendsList.add(i)
                        } else if(i.username.toLowerCase().contains(newText.toLowerCase())) {
                            friendsList.add(i)
                        }
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    friendsList.clear()
                    friendsList.addAll(friendsIndex)
                    adapter.notifyDataSetChanged()
                }
                return true
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the snapshot listener so no further snapshots change the lists or adapter after
        // the screen is gone.
        friendsListener?.remove()
    }
}
