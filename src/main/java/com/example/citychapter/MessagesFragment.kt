/*
 * Builds the conversation list from one Firestore listener on all messages that include the
 * signed-in uid, newest first. Each snapshot is reduced to one MessageListModel per other user.
 * The rows live in conversationList, which the adapter holds by reference, so the listener edits
 * that list in place and then notifies the adapter. Buttons open message search, a new-message
 * search and a popup menu whose choices come back to onMenuItemClick. Pull-to-refresh detaches and
 * reattaches the fragment, which runs onDestroyView (removing the listener) and then onCreateView
 * (attaching a new one).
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

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

/**
 * Lists the signed-in user's conversations, one row per other user with the newest message as
 * peek, and hosts the overflow menu.
 */
class MessagesFragment: Fragment(), PopupMenu.OnMenuItemClickListener {
    private var messagesListener: ListenerRegistration? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_messages, container, false)

        val conversations = view.findViewById<RecyclerView>(R.id.list_messages)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Shared with the adapter below. It is cleared and refilled, never replaced, so the
        // adapter always sees the current rows.
        val conversationList = mutableListOf<MessageListModel>()
        val adapterData = MessageListAdapter(activity!!.applicationContext, conversationList)

        conversations.adapter = adapterData
        conversations.layoutManager = LinearLayoutManager(activity)

        // Newest first, so the first message met for each other user is that conversation's peek.
        messagesListener = FirebaseFirestore.getInstance().collection("messages").whereArrayContains("users", uid)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(EventListener { value, e ->
                if (e != null) {
                    return@EventListener
                }

                conversationList.clear()
                for (message in value!!) {
                    // Takes the first uid that is not the signed-in one. Users [uid, B] gives B,
                    // while a list holding only uid gives null and the message is skipped.
                    val otherID = (message.get("users") as List<*>).firstOrNull { it != uid }?.toString() ?: continue
                    // Only the first message per other user is kept. With messages from B at 10:05
                    // and 10:00, the 10:05 one becomes the peek.
                    if (conversationList.none { it.senderID == otherID }) {
                        // The adapter loads the name and picture itself from the users document.
                        conversationList.add(MessageListModel(otherID, message.get("message").toString(), "null", "null"))
                    }
                }
                adapterData.notifyDataSetChanged()
            })

        view.findViewById<ImageButton>(R.id.btn_optMenu).setOnClickListener { v ->
            val popUp = PopupMenu(activity, v)
            popUp.setOnMenuItemClickListener(this@MessagesFragment)
            popUp.inflate(R.menu.options_menu)
            popUp.show()
        }

        view.findViewById<ImageButton>(R.id.message_search).setOnClickListener {
            startActivity(Intent(activity, SearchMessagesActivity::class.java))
        }

        view.findViewById<ImageButton>(R.id.btn_new_message).setOnClickListener {
            startActivity(Intent(activity, SearchFriendActivity::class.java))
        }

        val refreshList = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresher)
        refreshList.setOnRefreshListener {
            // Detach and reattach the fragment, added with tag MESSAGE, to rebuild its view
            val fragment = fragmentManager!!.findFragmentByTag("MESSAGE")
            // Both !! throw when the fragment has no manager or when no fragment is tagged
            // MESSAGE.
            fragmentManager!!.beginTransaction().detach(fragment!!).attach(fragment).commit()
            // The spinner stops right away; the new listener fills the list afterwards.
            refreshList.isRefreshing = false
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        messagesListener?.remove()
    }

    /**
     * Returns false for unknown items so the menu treats them as unhandled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.itm_accountSettings -> startActivity(Intent(activity, AccountSettingsActivity::class.java))
            R.id.itm_help -> startActivity(Intent(activity, HelpActivity::class.java))
            R.id.itm_about -> startActivity(Intent(activity, AboutActivity::class.java))
            R.id.itm_signout -> {
                // Signing out finishes the host activity rather than opening another screen.
                FirebaseAuth.getInstance().signOut()
                activity!!.finish()
            }
            else -> return false
        }
        return true
    }
}
