/*
 * Shows a live, searchable list of active posts whose address contains the intent's city, leaving
 * out posts by users the signed-in user has blocked. The blocks query runs first, then the user
 * document loads, and only then does a Firestore snapshot listener fill detailedPostList with
 * matching posts. postController is the subset the adapter draws. Both the listener and the search
 * box rebuild it from detailedPostList using the same description-or-date text match.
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
import java.util.Locale

class SearchPostsActivity : AppCompatActivity() {

    // Removed in onDestroy, so that a closed search stops following the posts.
    private var postsListener: ListenerRegistration? = null

    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_homepage) // FILE NAME IS search_homepage
        val backBtn = findViewById<ImageButton>(R.id.btn_back)
        backBtn.setOnClickListener { finish() }

        var city = intent.getStringExtra("city")

        // Show all our posts
        val user = FirebaseAuth.getInstance().currentUser!!
        // The !! above requires a signed-in user; with none, onCreate throws before any view is
        // wired.
        val currUserUID = user.uid

        val search = findViewById<SearchView>(R.id.btn_search_posts)

        // Connections
        val postsList = findViewById<RecyclerView>(R.id.list_search_posts)

        // detailedPostList holds every post passing the city and block checks; postController is
        // the adapter's own list, so it is cleared and refilled in place, never replaced.
        val postController = ArrayList<PostItemModel>()
        val detailedPostList = ArrayList<PostItemModel>()
        val postsAdapter = PostItemAdapter(this, postController)
        postsList.adapter = postsAdapter
        postsList.layoutManager = LinearLayoutManager(this)

        // Each block document whose reference is this user names, in userID, a user whose posts
        // are hidden.
        val blocksGettingDone = FirebaseFirestore.getInstance().collection("blocks").whereEqualTo("reference", currUserUID).get()
        val userLoaded = FirebaseFirestore.getInstance().collection("users").document(currUserUID).get()

        var blocks = ArrayList<String>()

        blocksGettingDone.addOnSuccessListener {
            for (doc in it) {
                blocks.add(doc.get("userID").toString())
            }
        }

        // The posts listener is attached only after the blocks are in and the user document loads;
        // if that fetch fails, the list stays empty.
        blocksGettingDone.continueWithTask { userLoaded }.addOnSuccessListener {
            // The limit of 50 is applied on the server before the city and block checks here, so
            // fewer than 50 posts may show; for example, if 12 of the newest 50 are from another
            // city, only 38 remain.
            postsListener = FirebaseFirestore.getInstance()
                .collection("posts")
                .whereEqualTo("isActive", true)
                .limit(50)
                .orderBy("Date", Query.Direction.DESCENDING)
                .addSnapshotListener { value, e ->
                    if (e != null) {
                        return@addSnapshotListener
                    }
                    // Every snapshot carries the whole result set, so both lists are rebuilt from
                    // scratch instead of appended to.
                    postController.clear()
                    detailedPostList.clear()
                    for (postDoc in value!!) {
                        Log.d("HOMEFRAGMENT", postDoc.get("address").toString())
                        // The city match ignores case, so "Leeds" matches an address like "2 high
                        // st, LEEDS". The block check compares the raw UserID value against the
                        // strings gathered from the blocks query.
                        if (postDoc.get("address").toString().contains(city.toString(), true) && !(blocks.contains(postDoc.get("UserID")))) {
                            detailedPostList.add(PostItemModel(postDoc.id, postDoc.get("UserID").toString(), postDoc.getDate("Date").toString(),postDoc.get("Description").toString(),postDoc.get("Contents").toString()))
                        }
                    }
                    // What is shown keeps to the search typed so far.
                    val searchText = search.query.toString().lowercase(Locale.getDefault())
                    // With an empty query, contains("") is true for every post, so all of
                    // detailedPostList is shown.
                    detailedPostList.filterTo(postController) { it.description.lowercase(Locale.getDefault()).contains(searchText) || it.date.lowercase(Locale.getDefault()).contains(searchText) }
                    postsAdapter.notifyDataSetChanged()
                }
        }

        search.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Filtering already happens on each keystroke, so submitting only reports the
                // event as handled.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query restores the full list, since nothing then needs to be filtered
                // out.
                if (newText.length > 0) {
                    postController.clear()
                    val searchText = newText.lowercase(Locale.getDefault())
                    Log.d("SEARCH", searchText)
                    detailedPostList.forEach {
                        if (it.description.lowercase(Locale.getDefault()).contains(searchText) || it.date.lowercase(Locale.getDefault()).contains(searchText)) {
                            postController.add(it)
                        }
                    }
                    postsAdapter.notifyDataSetChanged()
                } else {
                    postController.clear()
                    postController.addAll(detailedPostList)
                    postsAdapter.notifyDataSetChanged()
                }
                return true
            }
        })


    }

    override fun onDestroy() {
        super.onDestroy()
        postsListener?.remove()
    }
}
