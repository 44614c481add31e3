/*
 * Shows the signed-in user's support chat as a live list. A Firestore snapshot listener watches
 * helpMessages filtered by the user's uid and sorted by timestamp, and it rebuilds every row on
 * each snapshot. The send button writes a new document that names the user as both user and
 * reference, and that document reaches the screen only through the same listener. The listener
 * registration is kept in a field so onDestroyView can remove it.
 */
package com.example.citychapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

// Help chat: the user's lines and support's answers, kept in helpMessages
class ChatSupportFragment : Fragment() {
    /**
     * Set in onCreateView and removed in onDestroyView; without the removal, snapshots would keep
     * updating an adapter whose view is gone.
     */
    private var helpListener: ListenerRegistration? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat_support, container, false)

        // The !! throws if nobody is signed in, so this screen can only be opened after sign-in.
        val userID = FirebaseAuth.getInstance().currentUser!!.uid
        val db = FirebaseFirestore.getInstance()
        val supportPicture = "android.resource://${view.context.packageName}/${R.drawable.placeholder}"

        val adapter = GroupAdapter<GroupieViewHolder>()
        val logs = view.findViewById<RecyclerView>(R.id.list_help_messages)
        logs.adapter = adapter
        logs.layoutManager = LinearLayoutManager(activity)

        // reference is the author of each line: the user, or "support"
        helpListener = db.collection("helpMessages").whereEqualTo("user", userID)
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    return@addSnapshotListener
                }
                // Each snapshot carries the full query result, so the rows are cleared and
                // rebuilt; appending would duplicate every earlier message.
                adapter.clear()
                for (doc in value!!) {
                    val message = doc.get("message").toString()
                    // A document whose reference equals the uid is drawn on the right. Anything
                    // else, such as "support", goes on the left with the placeholder picture.
                    adapter.add(if (doc.get("reference") == userID) ChatLogRight(message, "help") else ChatLogLeft(message, supportPicture, "help"))
                }
                logs.scrollToPosition(adapter.itemCount - 1)
            }

        val messageInput = view.findViewById<EditText>(R.id.txt_help_chat)
        view.findViewById<ImageButton>(R.id.btn_send).setOnClickListener {
            if (messageInput.text.isNotBlank()) {
                // No row is added here: the new document shows up once the listener reports it,
                // with its timestamp set by the server.
                db.collection("helpMessages").add(hashMapOf(
                    "user" to userID,
                    "reference" to userID,
                    "message" to messageInput.text.toString(),
                    "type" to "help",
                    "timestamp" to FieldValue.serverTimestamp()
                ))
                messageInput.text.clear()
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        helpListener?.remove()
    }
}
