/*
 * Shows a live list of notifications meant for everyone or for the signed-in user, newest first,
 * with a count label, an options popup and a search button. onCreateView passes one mutable list
 * to the adapter. It then registers a Firestore snapshot listener that refills that list on every
 * change and notifies the adapter. onDestroyView removes that listener. The fragment itself
 * handles the popup's menu clicks, and pull-to-refresh detaches and reattaches the fragment tagged
 * "NOTIFICATIONS" to rebuild everything.
 */
package com.example.citychapter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class NotificationsFragment: Fragment(), PopupMenu.OnMenuItemClickListener {
    /**
     * Kept so onDestroyView can stop the snapshot callbacks once the view is gone.
     */
    private var notificationsListener: ListenerRegistration? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)

        val notifications = view.findViewById<RecyclerView>(R.id.list_notification)
        val firestoreDB = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        // Requires a signed-in user; with none, the non-null assertion throws before any view is
        // built.
        val user = auth.currentUser!!
        val uid = user.uid
        // Passed to the adapter below and refilled in place by the snapshot listener, which then
        // calls notifyDataSetChanged.
        val notificationList= mutableListOf<NotificationItemModel>()
        val adapterData = NotificationItemAdapter(activity!!.applicationContext, notificationList)

        notifications.adapter = adapterData
        notifications.layoutManager = LinearLayoutManager(activity)


        val btnSearch = view.findViewById<ImageButton>(R.id.notification_search)

        // Every document in a snapshot adds one, so after each event this equals the list size.
        var unreadCount: Int = 0

        // Matches documents whose reference field is "everyone" or this user's uid, sorted by
        // timestamp, newest first. The listener fires once with the current results and again on
        // each change.
        notificationsListener = firestoreDB.collection("notifications").whereIn("reference", listOf("everyone",uid)).orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener (object : EventListener<QuerySnapshot> {
            override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                // On an error, the previous list and label are left as they were.
                if (e != null)
                {
                    return
                }

                // Each snapshot carries the full result set, so the list is rebuilt rather than
                // appended to. A snapshot of three documents leaves exactly three rows and a count
                // of 3.
                notificationList.clear()
                unreadCount = 0

                for (notice in value!!)
                {
                    // A missing field reaches toString as null and becomes the text "null", which
                    // is what the row model receives.
                    notificationList.add(NotificationItemModel(notice.get("avatar").toString(),
                                                    notice.get("title").toString(),
                                                    notice.get("description").toString(),
                                                    notice.id))
                    unreadCount += 1
                }
                adapterData.notifyDataSetChanged()

                // With zero documents the count label is hidden; with any it is shown again.
                if (unreadCount > 0)
                {
                    view.findViewById<TextView>(R.id.txt_new_notifications_count).setText(unreadCount.toString())
                    view.findViewById<TextView>(R.id.txt_new_notifications_count).visibility = View.VISIBLE
                }
                else
                {
                    view.findViewById<TextView>(R.id.txt_new_notifications_count).visibility = View.GONE
                }

            }
        })

        val more = view.findViewById<ImageButton>(R.id.btn_optMenu)
        more.setOnClickListener(object: View.OnClickListener {

            override fun onClick(v: View) {

                // Anchored to the tapped button; its item clicks go to onMenuItemClick below.
                val popUp = PopupMenu(activity, v)
                popUp.setOnMenuItemClickListener(this@NotificationsFragment)
                popUp.inflate(R.menu.options_menu)
                popUp.show()
            }
        })

        btnSearch.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(activity, SearchNotificationsActivity::class.java))
            }
        })

        val refreshList = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresher)
        refreshList.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Detach and reattach the fragment to rebuild its view
                val fragmentmanager = getFragmentManager()!!
                // Requires that this fragment was added under the tag "NOTIFICATIONS", or the
                // assertion on the next line throws.
                val fragment = fragmentmanager.findFragmentByTag("NOTIFICATIONS")
                val fragmenttransaction = fragmentmanager.beginTransaction()
                fragmenttransaction.detach(fragment!!)
                fragmenttransaction.attach(fragment)
                fragmenttransaction.commit()
                // The spinner stops at once. Detach runs onDestroyView, which removes the
                // listener, and attach runs onCreateView, which registers a fresh one; nothing
                // here waits for data.
                refreshList.isRefreshing = false
            }
        })


        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops Firestore callbacks that would otherwise keep writing into a destroyed view; the
        // next onCreateView registers a new listener.
        notificationsListener?.remove()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {

        // Returning true marks the click as handled; any other id returns false.
        when (item!!.itemId)
        {
            R.id.itm_accountSettings -> {

                startActivity(Intent(activity, AccountSettingsActivity::class.java))
                return true
            }

            R.id.itm_help -> {

                startActivity(Intent(activity, HelpActivity::class.java))
                return true
            }

            R.id.itm_about -> {

                startActivity(Intent(activity, AboutActivity::class.java))
                return true
            }

            R.id.itm_signout -> {

                val auth = FirebaseAuth.getInstance()
                // Signs out first, then finishes the host activity so this screen closes.
                auth.signOut()
                activity!!.finish()
                return true
            }

            else -> return false
        }
    }
}
