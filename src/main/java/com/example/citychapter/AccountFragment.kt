/*
 * Shows the signed-in user's profile screen from Firestore and Cloud Storage: name, bio, username,
 * cover and avatar images, a follower count, and a live list of their active posts. Two buttons
 * swap the same RecyclerView over to a friends list or a photos list, and each is filled by
 * one-off queries whose results arrive asynchronously. A swipe refresh, or a return from account
 * settings, detaches and reattaches the fragment tagged "ACCOUNT", which runs onCreateView again.
 * onDestroyView removes the posts snapshot listener, so each rebuilt view keeps only one.
 */
package com.example.citychapter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage

/**
 * Acts as its own PopupMenu listener, so taps in the options popup go straight to onMenuItemClick.
 */
class AccountFragment : Fragment(), PopupMenu.OnMenuItemClickListener {
    /**
     * Assigned only after the avatar's storage download URL resolves, never on the raw-string
     * fallback path; as a lateinit property, reading it before assignment throws.
     */
    lateinit var avatarURI:Uri
    /**
     * Holds the live posts query registration so onDestroyView can detach it; each rebuilt view
     * stores a new one here.
     */
    private var postsListener: ListenerRegistration? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_account, container, false)
        //additional views
        val profileFeeds = view.findViewById<RecyclerView>(R.id.user_feeds)
        //friends list

        val friendsList = ArrayList<FriendsItemModel>()
        // The friends and photos adapters are built up front, while the view shows posts, so the
        // tab buttons can swap them in without creating new ones.
        val friendsAdapter = FriendsListAdapter(activity!!.applicationContext, friendsList)

        val photosList = ArrayList<PhotosListModel>()
        val photosAdapter = PhotosListAdapter(activity!!.applicationContext, photosList)

        //firebase initialization
        val db = FirebaseFirestore.getInstance()
        val mAuth = FirebaseAuth.getInstance()
        // Assumes a user is signed in; with no current user this throws before anything is shown.
        val currentUser = mAuth.currentUser!!
        val userID = currentUser.uid

        val posts = ArrayList<PostItemModel>()
        val postsAdapter = PostItemAdapter(activity!!.applicationContext, posts)
        // The feed starts on the posts adapter, and the tab buttons later reassign this same
        // RecyclerView.
        profileFeeds.adapter = postsAdapter
        profileFeeds.layoutManager = LinearLayoutManager(activity)
        //cover and profile picture in this case
        val pCover = view.findViewById<ImageView>(R.id.profile_cover)
        val pAvatar = view.findViewById<ImageView>(R.id.profile_picture)

        val pName = view.findViewById<TextView>(R.id.user_name)
        val pBio = view.findViewById<TextView>(R.id.user_bio)
        val pUser = view.findViewById<TextView>(R.id.user_username)

        val followersTextview = view.findViewById<TextView>(R.id.txt_number_of_followers)

        // Reads the profile document once. Fields pass through string templates, so a missing or
        // null field becomes the text "null", which the checks below compare against; for example,
        // a user with no bio ends up with the bio view hidden.
        db.collection("users").document(userID).get().addOnSuccessListener {
            // A missing name part shows as the word null, e.g. "Ana null" when lastname is absent.
            pName.text = "${it["firstname"]} ${it["lastname"]}"
             if("${it["bio"]}" != "null"){
                 pBio.text = "${it["bio"]}"
             }else{
                 pBio.visibility = View.GONE
             }
            //load cover
            if("${it["cover"]}" != "null"){
                // getReferenceFromUrl accepts only Cloud Storage URLs and throws
                // IllegalArgumentException for anything else, so a plain web link falls to the
                // catch block and goes to Glide unchanged.
                try {
                    FirebaseStorage.getInstance().getReferenceFromUrl("${it["cover"]}").downloadUrl.addOnSuccessListener { uri ->

                        Glide.with(this)
                            .load(uri)
                            .into(pCover)

                    }
                }catch (ex:IllegalArgumentException){
                    Log.e("ACCOUNT", ex.toString())
                    // The fallback loads the stored string directly as the image source.
                    Glide.with(this)
                        .load("${it["cover"]}")
                        .into(pCover)
                }
            }
            //load avatar
            if("${it["avatar"]}" != "null"){
                try {
                    FirebaseStorage.getInstance().getReferenceFromUrl("${it["avatar"]}").downloadUrl.addOnSuccessListener { uri ->

                        Glide.with(this)
                            .load(uri)
                            .into(pAvatar)
                        avatarURI = uri

                    }
                }catch (ex:IllegalArgumentException){
                    Log.e("ACCOUNT", ex.toString())
                    Glide.with(this)
                        .load("${it["avatar"]}")
                        .into(pAvatar)
                }
            }
            //load username
            if("${it["username"]}" != "null"){
                pUser.text = "${it["username"]}"
            }else{
                pUser.visibility = View.GONE
            }
        }
        //count followers
        db.collection("followers").whereEqualTo("userID", userID)
            .get().addOnSuccessListener { docs ->
                followersTextview.text = docs.size().toString()
            }.addOnFailureListener {
                // Shown when the count query fails; on success the text is the number of follower
                // documents whose userID matches, so 3 matching documents show "3".
                followersTextview.text = "???"
            }

        //load posts
        postsListener = db.collection("posts").whereEqualTo("UserID", userID)
            .whereEqualTo("isActive", true)
            .orderBy("Date", Query.Direction.DESCENDING)
            .addSnapshotListener(EventListener<QuerySnapshot> { value, e ->
                if (e != null){
                    // On a listener error the current list stays as it is and the adapter is not
                    // notified.
                    return@EventListener
                }
                // Each snapshot carries the full matching result set, newest Date first, so the
                // list is rebuilt rather than appended to.
                posts.clear() //not to append
                for(doc in value!!){
                    // Date is shown through Date.toString, and any missing field becomes the text
                    // "null" through toString.
                    posts.add(
                        PostItemModel(
                            doc.id,
                            doc["UserID"].toString(),
                            doc.getDate("Date").toString(),
                            doc["Description"].toString(),
                            doc["Contents"].toString()))
                }
                postsAdapter.notifyDataSetChanged()
            }
            )
            //options menu
            view.findViewById<ImageButton>(R.id.btn_optMenu).setOnClickListener(View.OnClickListener {
                // The popup anchors to the tapped button, and because the listener is this
                // fragment, its choices run through onMenuItemClick.
                val popup = PopupMenu(activity, it)
                popup.setOnMenuItemClickListener(this)
                popup.inflate(R.menu.options_menu)
                popup.show()
            })
        //buttons
        //friends tab
        view.findViewById<Button>(R.id.see_friends).setOnClickListener(View.OnClickListener {
            //remove posts
            val postsList = view.findViewById<RecyclerView>(R.id.user_feeds)
            // The other tabs' lists are emptied first so that stale rows do not reappear if their
            // adapter is swapped back in.
            posts.clear()
            postsAdapter.notifyDataSetChanged()
            //remove photos
            photosList.clear()
            photosAdapter.notifyDataSetChanged()
            friendsList.clear()
            //apply
            postsList.adapter = friendsAdapter
            postsList.layoutManager = LinearLayoutManager(activity)
            //insert data
            FirebaseFirestore.getInstance().collection("friends")
                .whereEqualTo("userID", userID)
                .get()
                .addOnSuccessListener { docs ->
                    friendsList.clear()
                    // Each friend document holds only a reference id, so every friend needs one
                    // more read from users; rows are added in the order those reads finish, not in
                    // query order.
                    for(doc in docs){
                        FirebaseFirestore.getInstance().collection("users")
                            .document("${doc["reference"]}")
                            .get()
                            .addOnSuccessListener {
                                val av = "${it["avatar"]}"
                                val fullname = "${it["firstname"]} ${it["lastname"]}"
                                val username = "${it["username"]}"
                                // This local shadows the outer userID, so the friend's own
                                // document id is stored, not the signed-in user's.
                                val userID = "${it.id}" //*use the document id as the final user id*

                                friendsList.add(FriendsItemModel(av, fullname, username, userID))
                                friendsAdapter.notifyDataSetChanged()
                            }
                    }
                }
        }
        )
        //photos tab
        view.findViewById<Button>(R.id.see_photos).setOnClickListener(View.OnClickListener {
            //remove posts
            val postsList = view.findViewById<RecyclerView>(R.id.user_feeds)
            posts.clear()
            postsAdapter.notifyDataSetChanged()
            //remove friends
            friendsList.clear()
            friendsAdapter.notifyDataSetChanged()
            //apply
            postsList.adapter = photosAdapter
            postsList.layoutManager = LinearLayoutManager(activity)
            //insert photos
            photosList.clear()
            // Only active posts with Type Image count as photos; unlike the posts feed, these have
            // no ordering, and rows appear as each download URL resolves.
            FirebaseFirestore.getInstance().collection("posts")
                .whereEqualTo("UserID", userID)
                .whereEqualTo("Type", "Image")
                .whereEqualTo("isActive", true)
                .get().addOnSuccessListener {photos ->
                    photosList.clear()
                    for(photo in photos){
                        try{
                            // A Contents value that is not a Cloud Storage URL makes this call
                            // throw, which sends that photo to the catch branch below.
                            val photocont = FirebaseStorage.getInstance().getReferenceFromUrl("${photo["Contents"]}")
                            photocont.downloadUrl.addOnSuccessListener {
                                // Vote counts are passed as text, so a missing count shows as
                                // "null".
                                photosList.add(
                                    PhotosListModel(
                                        "${photo["Description"]}", "$it", "${photo.getDate("Date")}", "${photo["UpVote"]}", "${photo["DownVote"]}"
                                    )
                                )
                                photosAdapter.notifyDataSetChanged()
                            }
                        }catch (e:Exception) {
                            // The fallback keeps the raw Contents string as the image source.
                            photosList.add(
                                PhotosListModel(
                                    "${photo["Description"]}",
                                    "${photo["Contents"]}",
                                    "${photo.getDate("Date")}",
                                    "${photo["UpVote"]}",
                                    "${photo["DownVote"]}"
                                )
                            )
                            photosAdapter.notifyDataSetChanged()
                        }
                    }

                }
        }
        )
        val swipeRefresher = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresher)
        swipeRefresher.setOnRefreshListener {
            // Detaching and reattaching the fragment tagged "ACCOUNT" destroys and recreates its
            // view, so onCreateView runs again and every query above runs afresh; this needs the
            // fragment to have been added with that tag.
            val currentFragment = fragmentManager!!.findFragmentByTag("ACCOUNT")
            val ft = fragmentManager!!.beginTransaction()
            ft.detach(currentFragment!!).attach(currentFragment).commit()
            // The spinner is cleared right after the commit, before the rebuilt view has loaded
            // any data.
            swipeRefresher.isRefreshing = false
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the live posts query, so a destroyed view gets no further updates and a rebuild
        // does not stack a second listener.
        postsListener?.remove()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Returning true marks the tap as handled; unknown ids return false so other handlers can
        // take them.
        return when(item!!.itemId){
            R.id.itm_about -> {
                startActivity(Intent(activity, AboutActivity::class.java))
                true
            } R.id.itm_help -> {
                startActivity(Intent(activity, HelpActivity::class.java))
                true
            } R.id.itm_accountSettings -> {
                val accountSettings = Intent(activity, AccountSettingsActivity::class.java)
                // 369 is the request code that onActivityResult matches to rebuild the view on
                // return.
                startActivityForResult(accountSettings, 369)
                true
            } R.id.itm_signout -> {
                FirebaseAuth.getInstance().signOut()
                // Signs out and then finishes the host activity, which closes this screen; the
                // fragment does no other navigation here.
                activity!!.finish()
                true
            } else -> false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code, including a cancel, triggers the rebuild when the settings screen
        // returns.
        if (requestCode == 369 ){
            //refresh fragment to reflect the changes
            val currentFragment = fragmentManager!!.findFragmentByTag("ACCOUNT")
            val ft = fragmentManager!!.beginTransaction()
            ft.detach(currentFragment!!).attach(currentFragment).commit()
        }
    }
}
