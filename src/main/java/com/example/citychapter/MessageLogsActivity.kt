/*
 * Runs a one-to-one chat whose other party comes from the intent extras senderID, senderImage and
 * displayName. A Firestore listener on messages containing the signed-in uid, oldest first,
 * rebuilds the whole adapter on every snapshot. It keeps only documents that also list the other
 * user. Sending writes a document holding both uids, which then arrives through that listener, and
 * the registration is removed in onDestroy.
 */
package com.example.citychapter

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

/**
 * Chat between the signed-in user and the user passed in the extras, oldest message first.
 */
class MessageLogsActivity : AppCompatActivity() {
    private var messagesListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.message_logs)

        val otherID = intent.getStringExtra("senderID")!!
        // toString turns a missing senderImage extra into the text "null" instead of null.
        val otherImage = intent.getStringExtra("senderImage").toString()
        val userID = FirebaseAuth.getInstance().currentUser!!.uid
        val db = FirebaseFirestore.getInstance()

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.txt_message_log_name).text = intent.getStringExtra("displayName")

        val adapter = GroupAdapter<GroupieViewHolder>()
        val logs = findViewById<RecyclerView>(R.id.list_message_logs)
        logs.adapter = adapter
        logs.layoutManager = LinearLayoutManager(this)

        // Firestore allows only one array-contains filter per query, so only the signed-in uid is
        // filtered here and the other user is checked per document below.
        messagesListener = db.collection("messages").whereArrayContains("users", userID)
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    return@addSnapshotListener
                }
                adapter.clear()
                // Only the first message of a run from the other user shows their picture.
                var previousAuthor = ""
                for (doc in value!!) {
                    if (!(doc.get("users") as List<*>).contains(otherID)) continue
                    val author = doc.get("reference").toString()
                    val message = doc.get("message").toString()
                    // The stored type is passed to the row; this screen itself only ever sends
                    // "text".
                    val type = doc.get("type").toString()
                    adapter.add(when {
                        author == userID -> ChatLogRight(message, type)
                        // Example: authors other, other, self, other give a left row with picture,
                        // then a pictureless ChatLogLeftA, then a right row, then a left row with
                        // picture again, because the self row reset previousAuthor.
                        previousAuthor == author -> ChatLogLeftA(message)
                        else -> ChatLogLeft(message, otherImage, type)
                    })
                    previousAuthor = author
                }
                logs.scrollToPosition(adapter.itemCount - 1)
            }

        val messageInput = findViewById<EditText>(R.id.txt_message)
        findViewById<ImageButton>(R.id.btn_send).setOnClickListener {
            // Whitespace-only input is not sent, but accepted text is stored untrimmed.
            if (messageInput.text.isNotBlank()) {
                db.collection("messages").add(hashMapOf(
                    "users" to listOf(userID, otherID),
                    "reference" to userID,
                    "message" to messageInput.text.toString(),
                    "type" to "text",
                    "timestamp" to FieldValue.serverTimestamp()
                ))
                // The box is cleared at once, without waiting for the write to finish.
                messageInput.text.clear()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        messagesListener?.remove()
    }
}
