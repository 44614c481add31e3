/*
 * Lists every other user the signed-in user may see, for searching by name. Two one-time Firestore
 * reads run in sequence. The blocks query fills localBlockList, and only then does the users query
 * build userIndex from the users who are neither in that list nor the user themself. userIndex is
 * the full set, and messages, bound to the adapter, is what is shown; onQueryTextChange rebuilds
 * messages from userIndex on each keystroke. No live listener is attached, so changes in Firestore
 * are only picked up when onCreate runs again.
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

class SearchMessagesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_messages)
        // The back button closes the search screen
        val backBtn = findViewById<ImageButton>(R.id.btn_back)
        backBtn.setOnClickListener{
            finish()
        }

        val auth: FirebaseAuth = FirebaseAuth.getInstance()
        // Throws if no user is signed in.
        val userID = auth.currentUser!!.uid

        val btnSearch = findViewById<SearchView>(R.id.btn_search_messages)
        val messageList = findViewById<RecyclerView>(R.id.list_search_messages)
        val messages: java.util.ArrayList<MessageListModel> = arrayListOf()
        val users = arrayListOf<MessageListModel>()
        val userIndex = arrayListOf<MessageListModel>()

        val adapter = MessageListAdapter(this, messages)
        messageList.adapter = adapter
        messageList.layoutManager = LinearLayoutManager(this)

        messages.clear()
        userIndex.clear()
        users.clear()

        // IDs of users who blocked this user; it is complete before the users query runs, because
        // that query starts inside this callback.
        val localBlockList: java.util.ArrayList<String> = arrayListOf()
        val db = FirebaseFirestore.getInstance()
        // Collect the users who blocked this user, then list every other user except them and oneself
        db.collection("blocks").whereEqualTo("reference", userID).get().
            addOnSuccessListener {
                for(block in it){
                    Log.d("BLOCKS", block.get("userID").toString())
                    localBlockList.add(block.get("userID").toString())
                }
                // Firestore's not-equal filter also leaves out documents with no status field, so
                // only users with some status other than "dummy" are listed.
                db.collection("users").whereNotEqualTo("status", "dummy").get()
                    .addOnSuccessListener { ms ->
                        userIndex.clear()
                        for (m in ms) {
                            // Scans the whole block list once for each user.
                            if (!localBlockList.contains(m.id) && m.id != userID) {
                                // The second field is the literal text "null" (no peek), which the
                                // search leaves out.
                                userIndex.add(MessageListModel(m.id,"null", m.get("username").toString(), m.get("firstname").toString()+" "+m.get("lastname").toString()))
                            }
                        }
                        // The visible list starts as the whole index.
                        messages.addAll(userIndex)
                        adapter.notifyDataSetChanged()
                    }
            }

        btnSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning true marks the submit as handled, so the SearchView takes no default
                // action.
                return true
            }

            // Checks peek, then username, then display name; the else-if chain adds each user at
            // most once, e.g. "lee" matches only display name "Anna Lee" and adds her once. Empty
            // text shows the full index again.
            override fun onQueryTextChange(newText: String): Boolean {
                if(newText.length > 0){
                    messages.clear()
                    for(i in userIndex){
                        if(i.peekMessage != "null" && i.peekMessage.toLowerCase().contains(newText.toLowerCase())) {
                            messages.add(i)
                        } else if(i.username.toLowerCase().contains(newText.toLowerCase())) {
                            messages.add(i)
                        } else if(i.displayName.toLowerCase().contains(newText.toLowerCase())) {
                            messages.add(i)
                        }
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    messages.clear()
                    messages.addAll(userIndex)
                    adapter.notifyDataSetChanged()
                }
                return true
            }
        })
    }
}
