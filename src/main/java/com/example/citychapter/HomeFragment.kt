/*
 * Shows a feed of active posts whose address matches the city in the user's settings, leaving out
 * posts from users the current user has blocked. onCreateView starts a settings snapshot listener
 * that fills the country and city labels and loads the block list. After the block list loads, it
 * reads the user's address. Only then does it attach the posts listener, which rebuilds the shared
 * list on every snapshot. Both listeners are kept in fields and removed in onDestroyView.
 * Swipe-to-refresh and an OK result from either environment screen detach and re-attach the
 * fragment tagged "HOME", so its view is rebuilt and every query runs again.
 */
package com.example.citychapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

class HomeFragment : Fragment(), PopupMenu.OnMenuItemClickListener {

    companion object {
        /**
         * Set to the newest list on each onCreateView, so the activity's bottom navigation can
         * scroll it to the top.
         */
        var globalRecyclerView : RecyclerView? = null
    }

    // Both listeners feed this view only; onDestroyView removes them.
    private var settingsListener: ListenerRegistration? = null
    private var postsListener: ListenerRegistration? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.fragment_home, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.post_lists)
        val database = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val userID = auth.currentUser!!.uid
        // Backing list shared with the adapter; the posts listener clears and refills it in place,
        // so the adapter keeps the same reference.
        val postsList = mutableListOf<PostItemModel>()
        val search: ImageButton = view.findViewById(R.id.homepage_search)
        val countryTxt: TextView = view.findViewById(R.id.txt_environment_sup)
        val cityTxt: TextView = view.findViewById(R.id.txt_environment_sub)
        var myAddress = ""
        globalRecyclerView = recyclerView
        val adapter = PostItemAdapter(activity!!.applicationContext,postsList)

        //adapter settings
        recyclerView.adapter = adapter

        //layout settings
        recyclerView.layoutManager = LinearLayoutManager(activity)


        //set dialog onClick Listener
        val environmentVar1 = view.findViewById<LinearLayout>(R.id.environment1_layout)
        val environmentVar2 = view.findViewById<LinearLayout>(R.id.environment2_layout)
        environmentVar1.setOnClickListener{
            // Request code 9669 is matched in onActivityResult, which reloads the fragment on
            // RESULT_OK.
            startActivityForResult(Intent(this.context, EnvironmentVar1::class.java),9669)
        }
        environmentVar2.setOnClickListener{
            // Sends the current country label as "selected"; request code 6996 is handled like
            // 9669 in onActivityResult.
            startActivityForResult(Intent(this.context, EnvironmentVar2::class.java).putExtra("selected", countryTxt.text.toString()),6996)
        }

        //get country and city
        settingsListener = FirebaseFirestore.getInstance().collection("usersSettings")
            .document(userID).addSnapshotListener(EventListener { snap, error ->
                if (error != null) {
                    return@EventListener
                }
                // A missing field makes get return null, and Kotlin's null toString puts the text
                // "null" in the label.
                countryTxt.text = snap!!.get("initialCountry").toString()
                cityTxt.text = snap.get("city").toString()

            })

        val addBtn = view.findViewById<ImageButton>(R.id.create_post)

        //get blocks
        val blockList = arrayListOf<String>()
        // The task is kept so the user document read can be chained after it, instead of racing
        // it.
        val blocksLoaded = FirebaseFirestore.getInstance().collection("blocks")
            .whereEqualTo("reference",userID)
            .get().addOnSuccessListener {
                for (document in it){
                    blockList.add(document.get("userID").toString())
                }

            }

        //for this user
        val docRef = FirebaseFirestore.getInstance().collection("users").document(userID)
        // Read once the blocks are in, so that the first posts snapshot already leaves them out.
        blocksLoaded.continueWithTask { docRef.get() }.addOnSuccessListener {
            myAddress = it.get("address").toString()
            //show add button if users are in the same area
            if (myAddress.contains(cityTxt.text.toString(),true)){
                addBtn.visibility = View.VISIBLE
            }
            else{
                addBtn.visibility = View.INVISIBLE
            }

            // Registered inside the success callback, so it starts only once both the block list
            // and the address are loaded.
            postsListener = database.collection("posts")
                .whereEqualTo("isActive",true)
                .limit(50)
                .orderBy("Date", Query.Direction.DESCENDING)
                .addSnapshotListener ( EventListener { value, error ->
                    if (error != null) {
                        return@EventListener
                    }
                    // Each snapshot carries the whole result set, so the list is rebuilt from
                    // scratch instead of appended to.
                    postsList.clear()
                    for (document in value!!){
                        // Filtering happens on the client after the 50-post limit, so the feed can
                        // show fewer than 50 posts even when more match the city.
                        if (document.get("address").toString().contains(cityTxt.text.toString(),true) && !blockList.contains(document.get("UserID").toString())){
                            val post = PostItemModel(document.id,document.get("UserID").toString(),document.getDate("Date").toString(),document.get("Description").toString(),
                                document.get("Contents").toString())
                            postsList.add(post)
                        }


                    }

                    // The whole list may have changed, so the adapter is told to redraw
                    // everything.
                    adapter.notifyDataSetChanged()
                })
        }

        addBtn.setOnClickListener{
            startActivity(Intent(activity,CreatePostActivity::class.java))
        }

        val btn = view.findViewById<ImageButton>(R.id.btn_optMenu)

        btn.setOnClickListener { v ->
            val popup = PopupMenu(activity, v)
            popup.setOnMenuItemClickListener(this@HomeFragment)
            popup.inflate(R.menu.options_menu)
            popup.show()
        }

        search.setOnClickListener{
            val intent = Intent(activity,SearchPostsActivity::class.java)
            intent.putExtra("city",cityTxt.text.toString())
            startActivity(intent)
        }

        val refresher = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresher)
        refresher.setOnRefreshListener {
            // Detach then attach destroys and recreates the view, which runs onDestroyView and
            // then onCreateView again. This depends on the activity having added this fragment
            // under the tag "HOME".
            val currentFragment = fragmentManager!!.findFragmentByTag("HOME")
            val fragmentTransaction = fragmentManager!!.beginTransaction()
            fragmentTransaction.detach(currentFragment!!)
            fragmentTransaction.attach(currentFragment)
            fragmentTransaction.commit()
            // The reload is only a committed transaction with nothing to wait for, so the spinner
            // is stopped at once.
            refresher.isRefreshing=false
        }


        return view
    }

    /**
     * Removing both registrations stops snapshots from writing into the labels and list of a
     * destroyed view. Every detach/attach reload passes through here before new listeners are
     * added.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        settingsListener?.remove()
        postsListener?.remove()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        //reload the fragment when an environment dialog returns OK
        super.onActivityResult(requestCode, resultCode, data)

        // Either environment screen returning RESULT_OK triggers the same reload; other codes and
        // cancelled results do nothing.
        if (requestCode==9669 && resultCode== Activity.RESULT_OK
            || requestCode==6996 && resultCode== Activity.RESULT_OK){
            val currentFragment = fragmentManager!!.findFragmentByTag("HOME")

            val fragmentTransaction = fragmentManager!!.beginTransaction()
            fragmentTransaction.detach(currentFragment!!)
            fragmentTransaction.attach(currentFragment)
            fragmentTransaction.commit()

        }
    }



    /**
     * Returns true only for the four handled items; any other item reports as unhandled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        var out = false

        when (item!!.itemId) {
            R.id.itm_help -> {
                startActivity(Intent(activity,HelpActivity::class.java))
                out = true
            }

            R.id.itm_signout -> {
                // Signs the user out, then finishes the host activity.
                FirebaseAuth.getInstance().signOut()
                activity!!.finish()
                out = true
            }

            R.id.itm_accountSettings->{
                startActivity(Intent(activity,AccountSettingsActivity::class.java))
                out=true
            }

            R.id.itm_about->{
                startActivity(Intent(activity,AboutActivity::class.java))
                out = true
            }


        }
        return out
    }



}
