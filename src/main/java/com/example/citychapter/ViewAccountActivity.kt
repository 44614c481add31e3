/*
 * Shows another user's profile and lets the signed-in viewer follow, befriend, block or report
 * that user. onCreate reads the viewed user's id from the intent and closes at once if it is the
 * viewer's own id. Otherwise it loads the profile document once and opens three Firestore snapshot
 * listeners for followers, the friend link and active posts. The isFollow/isFriend flags and the
 * followID/frndID document ids are shared between those listeners and the click handlers, which
 * use them to choose between adding and deleting a link document. The photos and friends buttons
 * swap the list adapter for one-shot queries, and onDestroy removes the listeners.
 */
package com.example.citychapter

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage

class ViewAccountActivity : AppCompatActivity() {
    /**
     * Handles kept so onDestroy can detach the three realtime queries; each stays null until
     * onCreate registers it, which only happens when viewing someone else's profile.
     */
    private var followersListener: ListenerRegistration? = null
    private var friendsListener: ListenerRegistration? = null
    private var postsListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_account)
        // Id of the profile being viewed; it is used as the Firestore document id and as the
        // userID value in the followers, friends, posts and blocks queries.
        val userID = intent.getStringExtra("userID")
        var currentUser = FirebaseAuth.getInstance().currentUser
        // The screen requires a signed-in user: the non-null assertion throws if FirebaseAuth has
        // no current user.
        val myUserID = currentUser!!.uid

        // Viewing one's own profile is not handled here; the activity simply closes and nothing
        // below runs.
        if (userID == myUserID) {
            finish()
        } else {
            val fullName = findViewById<TextView>(R.id.profile_name)
            val userName = findViewById<TextView>(R.id.profile_username)
            val profilePic = findViewById<ImageView>(R.id.profile_picture)
            val coverPic = findViewById<ImageView>(R.id.profile_cover)

            val addFriend = findViewById<TextView>(R.id.add_friend)
            val follow = findViewById<TextView>(R.id.follow)

            val bio = findViewById<TextView>(R.id.profile_bio)

            val photosActivity = findViewById<Button>(R.id.see_photos)
            val friendsActivity = findViewById<Button>(R.id.see_friends)
            val followersActivity = findViewById<TextView>(R.id.followersNum)

            val profileFeedSource = findViewById<RecyclerView>(R.id.profile_feeds)
            // These flags are captured by the snapshot listeners and the click handlers, so a
            // click acts on whatever state the latest snapshot or write left behind.
            var isFollow = false;
            var isFriend = false;

            var btnBack = findViewById<ImageButton>(R.id.btn_back)
            var btnAccountOptions = findViewById<ImageButton>(R.id.btn_account_options)
            btnBack.setOnClickListener {
                finish()
            }

            // Get basic information
            val docRef = FirebaseFirestore.getInstance().collection("users").document(userID.toString())
            // One-time read of the viewed user's document; the text and images are filled in
            // whenever it arrives, independently of the listeners below.
            docRef.get().addOnSuccessListener { it ->

                fullName.text = it["firstname"].toString() + " " + it["lastname"].toString()

                // A missing field reads as null, and null.toString() is the string "null", so this
                // compares against "null" to detect absence. Example: no username field gives
                // "null" and hides the view; "" or "   " passes here but fails the blank checks
                // and is also hidden.
                if (it["username"].toString() != null.toString()) {
                    if (it["username"].toString().isNotEmpty() && it["username"].toString().isNotBlank()) {
                        userName.text = it["username"].toString()
                    } else {
                        userName.visibility = View.GONE
                    }
                } else {
                    userName.visibility = View.GONE
                }

                // Bio
                if (it["bio"].toString() != null.toString()) {
                    // A bio that exists but is empty is still shown as empty text; only a missing
                    // field hides the view.
                    bio.text = it["bio"].toString()
                } else {
                    bio.visibility = View.GONE
                }

                // Avatar
                if (it["avatar"].toString() != null.toString()) {
                    // getReferenceFromUrl throws IllegalArgumentException when the value is not a
                    // Firebase Storage URL, so the catch below loads the stored string straight
                    // into Glide instead.
                    try {
                        var imgRef = FirebaseStorage.getInstance()
                            .getReferenceFromUrl(it["avatar"].toString())
                        // downloadUrl is asynchronous; the image appears only after Storage
                        // returns the URL, and a failed lookup leaves the view unchanged.
                        imgRef.downloadUrl.addOnSuccessListener { uri ->
                            Glide.with(this).load(uri).into(profilePic)
                        }
                    } catch (ex: IllegalArgumentException) {
                        Log.e("VIEWACCOUNT", ex.toString())
                        Glide.with(this).load(it["avatar"].toString()).into(profilePic)
                    }
                } else {
                    // No avatar field means the bundled placeholder drawable is shown.
                    Glide.with(this).load(R.drawable.placeholder).into(profilePic)
                }

                // Cover
                if (it["cover"].toString() != null.toString()) {
                    // Same handling as the avatar: a Storage URL is resolved first, any other
                    // string is loaded directly, and a missing field shows the placeholder.
                    try {
                        var imgRef = FirebaseStorage.getInstance()
                            .getReferenceFromUrl(it["cover"].toString())
                        imgRef.downloadUrl.addOnSuccessListener { uri ->
                            Glide.with(this).load(uri).into(coverPic)
                        }
                    } catch (ex: IllegalArgumentException) {
                        Log.e("VIEWACCOUNT", ex.toString())
                        Glide.with(this).load(it["cover"].toString()).into(coverPic)
                    }
                } else {
                    Glide.with(this).load(R.drawable.placeholder).into(coverPic)
                }
            }

            // Document ids of the viewer's follow and friend records, set by the listeners and
            // later used by the click handlers to delete those exact documents.
            var followID = ""
            var frndID = ""
            // Getting the followers
            followersListener = FirebaseFirestore.getInstance().collection("followers")
                .whereEqualTo("userID", userID)
                .addSnapshotListener(EventListener { value, error ->
                    if (error != null) {
                        return@EventListener
                    }

                    // Every document in the viewed user's followers query counts as one follower,
                    // so the number shown is the size of the snapshot and refreshes on every
                    // change.
                    followersActivity.text = value!!.size().toString()
                    for (doc in value) {
                        // A follower document whose reference is the viewer means the viewer
                        // already follows; its id is kept so Unfollow can delete it.
                        if (doc["reference"].toString() == myUserID) {
                            isFollow = true
                            follow.text = "Unfollow"
                            followID = doc.id
                            break
                        }
                    }
                })

            // Getting the friends
            friendsListener = FirebaseFirestore.getInstance().collection("friends")
                .whereEqualTo("reference", myUserID)
                .whereEqualTo("userID", userID)
                .addSnapshotListener(EventListener { value, error ->
                    if (error != null) {
                        return@EventListener
                    }

                    // The query already matches only links from the viewer to this user, so any
                    // result means they are friends; if several match, the loop keeps the last
                    // document's id.
                    if (!value!!.isEmpty) {
                        for (doc in value) {
                            frndID = doc.id
                            addFriend.text = "Remove Friend x"
                            isFriend = true
                        }
                    }
                })

            follow.setOnClickListener {
                // Unfollow deletes the document found by the listener; the label and flag change
                // only after the delete succeeds.
                if (isFollow) {
                    FirebaseFirestore.getInstance().collection("followers")
                        .document(followID).delete()
                        .addOnSuccessListener {
                            follow.text = "Follow +"
                            isFollow = false
                        }
                } else {
                    // A follow record points from the viewer (reference) to the followed user
                    // (userID), the same shape the followers listener queries; the timestamp is
                    // filled in by the server.
                    val followData = hashMapOf(
                        "reference"    to myUserID,
                        "userID"       to userID,
                        "status"       to "follower",
                        "timestamp"    to FieldValue.serverTimestamp()
                    )

                    // add() creates a document with a generated id; the followers listener then
                    // sees it and stores that id in followID.
                    FirebaseFirestore.getInstance().collection("followers")
                        .add(followData).addOnSuccessListener {
                            follow.text = "Unfollow x"
                            isFollow = true
                        }
                }
            }


            addFriend.setOnClickListener {
                // The same add-or-delete toggle as following, against the friends collection and
                // frndID.
                if (isFriend) {
                    FirebaseFirestore.getInstance().collection("friends")
                        .document(frndID).delete()
                        .addOnSuccessListener {
                            addFriend.text = "Add Friend +"
                            isFriend = false
                        }
                } else {
                    // A friend link is stored one way only, from the viewer to the viewed user,
                    // which is exactly what the friends listener queries.
                    val friendData = hashMapOf(
                        "reference"    to myUserID,
                        "userID"       to userID,
                        "status"       to "friends",
                        "timestamp"    to FieldValue.serverTimestamp()
                    )

                    FirebaseFirestore.getInstance().collection("friends")
                        .add(friendData).addOnSuccessListener {
                            addFriend.text = "Remove Friend x"
                            isFriend = true
                        }
                }
            }

            // Get the Users Posts on real time
            val normalDataSource    = ArrayList<PostItemModel>()
            // The posts list starts as the default content of the profile RecyclerView; the photos
            // and friends buttons later replace this adapter.
            val normalListAdapter   = PostItemAdapter(this, normalDataSource)
            profileFeedSource.adapter       = normalListAdapter
            profileFeedSource.layoutManager = LinearLayoutManager(this)
            // Realtime feed of the viewed user's active posts, newest first by Date; an equality
            // filter combined with orderBy on another field needs a matching Firestore composite
            // index.
            postsListener = FirebaseFirestore.getInstance()
                .collection("posts").whereEqualTo("UserID", userID)
                .whereEqualTo("isActive", true)
                .orderBy("Date", Query.Direction.DESCENDING)
                .addSnapshotListener(EventListener { value, error ->
                    if (error != null) {
                        return@EventListener
                    }
                    // Each snapshot carries the full result set, so the list is cleared and
                    // rebuilt rather than merged, avoiding duplicate posts.
                    normalDataSource.clear()
                    for (document in value!!) {
                        Log.d("VIEWACCOUNT", document.id)
                        // The Date timestamp is turned into a Date and then into its default
                        // string; a missing Date becomes the text "null".
                        var pModel = PostItemModel(
                            document.id,
                            document["UserID"].toString(),
                            document.getDate("Date").toString(),
                            document["Description"].toString(),
                            document["Contents"].toString(),
                            )
                        normalDataSource.add(pModel)
                    }
                    // The whole list is redrawn, since the rebuild does not track which rows
                    // changed.
                    normalListAdapter.notifyDataSetChanged()
                })

            photosActivity.setOnClickListener {
                // Emptying the posts list before switching adapters leaves the old adapter with no
                // rows.
                normalDataSource.clear()
                normalListAdapter.notifyDataSetChanged()

                // A fresh list and adapter are created on each click, so repeated clicks start
                // from an empty photo list instead of appending to the previous one.
                val dataSourcePhotos    = ArrayList<PhotosListModel>()
                val photosListAdapter   = PhotosListAdapter(this, dataSourcePhotos)
                profileFeedSource.adapter       = photosListAdapter
                profileFeedSource.layoutManager = LinearLayoutManager(this)

                // Get the photos of the user
                FirebaseFirestore.getInstance()
                    .collection("posts").whereEqualTo("UserID", userID)
                    .whereEqualTo("Type", "Image")
                    .whereEqualTo("isActive", true)
                    .get().addOnSuccessListener {
                        for (post in it) {
                            // Contents is tried as a Storage URL first; other strings make
                            // getReferenceFromUrl throw, and the catch uses the raw value as the
                            // image address.
                            try {
                                var imgRef =
                                    FirebaseStorage.getInstance().getReferenceFromUrl(
                                        post["Contents"].toString()
                                    )
                                // Rows are added as each download URL arrives, so the photo order
                                // follows completion order, not query order, and a failed lookup
                                // adds no row.
                                imgRef.downloadUrl.addOnSuccessListener { uri ->
                                    var photosModels = PhotosListModel(
                                        post["Description"].toString(),
                                        uri.toString(),
                                        post.getDate("Date").toString(),
                                        post["UpVote"].toString(),
                                        post["DownVote"].toString()
                                    )
                                    dataSourcePhotos.add(photosModels)
                                    photosListAdapter.notifyDataSetChanged()
                                }
                            } catch (ex: Exception) {
                                var photosModels = PhotosListModel(
                                    post["Description"].toString(),
                                    post["Contents"].toString(),
                                    post.getDate("Date").toString(),
                                    post["UpVote"].toString(),
                                    post["DownVote"].toString()
                                )
                                dataSourcePhotos.add(photosModels)
                                photosListAdapter.notifyDataSetChanged()
                            }
                        }
                    }
            }

            friendsActivity.setOnClickListener {
                // A new adapter per click, like the photos button, so the friends list is rebuilt
                // from scratch each time.
                val datasourceFriends = ArrayList<FriendsItemModel>()
                val friendsListAdapter = FriendsListAdapter(this, datasourceFriends)
                profileFeedSource.adapter       = friendsListAdapter
                profileFeedSource.layoutManager = LinearLayoutManager(this)
                normalDataSource.clear()
                normalListAdapter.notifyDataSetChanged()
                datasourceFriends.clear()

                // Finds friend links that point at the viewed user, then loads each linking user's
                // profile by the reference field.
                FirebaseFirestore.getInstance().collection("friends")
                    .whereEqualTo("userID", userID).get().addOnSuccessListener {
                        for (doc in it) {
                            // One extra read per friend; rows appear in the order these reads
                            // finish.
                            FirebaseFirestore.getInstance().collection("users").document(
                                doc["reference"].toString()).get().addOnSuccessListener {
                                // Missing fields become the string "null" through toString, which
                                // is what the friend row receives.
                                var mAvatar     = it["avatar"].toString()
                                var mName       = it["firstname"].toString() + " " + it["lastname"].toString()
                                var mUserName   = it["username"].toString()
                                // The document id is the friend's user id, so a row can identify
                                // that user.
                                var mUserID     = it.id
                                var fModel      = FriendsItemModel(
                                    mAvatar, mName, mUserName, mUserID
                                )
                                datasourceFriends.add(fModel)
                                friendsListAdapter.notifyDataSetChanged()
                            }
                        }
                    }
            }

            btnAccountOptions.setOnClickListener { it ->
                val popup = PopupMenu(this, it)
                popup.inflate(R.menu.view_account_menu)

                popup.setOnMenuItemClickListener {
                    // Menu items are matched by their visible title, so these strings must equal
                    // the titles in view_account_menu.
                    if (it.title == "Report") {
                        // Reporting is delegated to HelpActivity; the extras tell it this is an
                        // account report and which user is meant.
                        val reportActivity = Intent(this, HelpActivity::class.java)
                        reportActivity.putExtra("status", "report")
                        reportActivity.putExtra("userID", userID)
                        reportActivity.putExtra("check", "account")
                        startActivity(reportActivity)
                    } else if (it.title == "Block") {
                        var docID = ""
                        // Checks for an existing block record from the viewer to this user to
                        // decide whether the menu item blocks or unblocks.
                        FirebaseFirestore.getInstance().collection("blocks")
                            .whereEqualTo("reference", myUserID)
                            .whereEqualTo("userID", userID).get()
                            .addOnSuccessListener {
                                // No record yet: the user must confirm before a block document is
                                // written, and Cancel does nothing.
                                if (it.isEmpty) {
                                    val add = AlertDialog.Builder(this)
                                    add.setTitle("Warning")
                                        .setMessage("You will not be able to see posts, and even message ${fullName.text} once you block this user.")
                                        .setPositiveButton("Proceed") { _, _ ->
                                            var data = hashMapOf(
                                                "reference" to myUserID,
                                                "userID" to userID,
                                                "timestamp" to FieldValue.serverTimestamp()
                                            )
                                            FirebaseFirestore.getInstance().collection("blocks")
                                                .add(data)
                                                .addOnSuccessListener {
                                                    Toast.makeText(this, "${fullName.text} has been added to the block list", Toast.LENGTH_SHORT).show()
                                                }
                                        }
                                        .setNegativeButton("Cancel") { _, _ ->

                                        }
                                        .show()
                                    } else {
                                        // Existing block: the id of the last matching document is
                                        // kept so that document can be deleted on Yes.
                                        for (doc in it) {
                                            docID = doc.id
                                        }
                                        val add = AlertDialog.Builder(this)
                                        add.setTitle("Warning")
                                            .setMessage("This user has already been blocked. Unlock user?")
                                            .setPositiveButton("Yes") { _, _ ->
                                                FirebaseFirestore.getInstance().collection("blocks")
                                                    .document(docID).delete()
                                                    .addOnSuccessListener {
                                                        Toast.makeText(this, "${fullName.text} has been unblocked.", Toast.LENGTH_SHORT).show()
                                                    }
                                            }
                                            .setNegativeButton("No") { _, _ ->

                                            }
                                            .show()
                                    }
                            }
                    }
                    // Returning true tells PopupMenu the click was handled, whichever title
                    // matched.
                    true
                }
                popup.show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listeners stops further snapshots from updating this destroyed activity's
        // views; the safe calls cover the own-profile case, where none were registered.
        followersListener?.remove()
        friendsListener?.remove()
        postsListener?.remove()
    }
}
