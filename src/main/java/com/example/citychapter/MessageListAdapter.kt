/*
 * Shows one row per conversation in a RecyclerView. The message preview is filled at once, and the
 * sender's name and avatar arrive later from an asynchronous Firestore profile lookup. Each row's
 * tag holds the message it is bound to, and the profile and download-URL callbacks check that tag
 * so a recycled row is not overwritten by an older lookup. Once the profile arrives, the row and
 * its picture open MessageLogsActivity with the sender's name, id, avatar and token. The options
 * menu deletes the conversation documents between the signed-in user and that sender.
 */
package com.example.citychapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

class MessageListAdapter
    (var context: Context, var items: List<MessageListModel>)
    : RecyclerView.Adapter<MessageListAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to parent itself.
        val view = LayoutInflater.from(context).inflate(R.layout.messagelist_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind(message: MessageListModel) {
            // Set item views based on views and data model
            var senderID = message.senderID

            val db = FirebaseFirestore.getInstance()
            // Set before the lookup starts so callbacks can compare it with the message they
            // captured; MessageListModel has no equals override, so this is an identity check.
            itemView.tag = message

            // get username and display picture of sender/receiver; a row rebound to another
            // message by the time the profile arrives is left to that message's own lookup
            db.collection("users").document(senderID)
                .get().addOnSuccessListener {
                    if (itemView.tag != message) return@addOnSuccessListener
                    // A missing field interpolates to the text "null", so a profile without a
                    // username shows firstname and lastname joined by a space, e.g. firstname A
                    // and lastname B give "A B".
                    var displayName = if("${it.get("username")}" == "null") "${it.get("firstname")} ${it.get("lastname")}" else "${it.get("username")}"
                    itemView.findViewById<TextView>(R.id.messageList_name).text = displayName

                    // get display picture from reference
                    var avatar = ""
                    // Uses the same "null" text test as the name, so without an avatar field the
                    // placeholder drawable is loaded.
                    if("${it.get("avatar")}" != "null"){
                        // getReferenceFromUrl accepts only Cloud Storage URLs and throws
                        // IllegalArgumentException otherwise, in which case the stored value is
                        // loaded directly as an image address.
                        try{var ref = FirebaseStorage.getInstance().getReferenceFromUrl("${it.get("avatar")}")
                            ref.downloadUrl.addOnSuccessListener { uri ->
                                if (itemView.tag != message) return@addOnSuccessListener
                                // Assigned only after the download URL resolves, so a click before
                                // then passes an empty senderImage.
                                avatar = uri.toString()
                                Glide.with(itemView.context)
                                    .load(uri)
                                    .into(itemView.findViewById(R.id.messageList_profPic))
                            }
                        }catch(e: IllegalArgumentException){
                            Log.e("MESSAGESLIST", e.toString())
                            avatar = "${it.get("avatar")}"
                            Glide.with(itemView.context)
                                .load("${it.get("avatar")}")
                                .into(itemView.findViewById(R.id.messageList_profPic))
                        }
                    }else
                        Glide.with(itemView.context)
                            .load(R.drawable.placeholder)
                            .into(itemView.findViewById(R.id.messageList_profPic))

                    // An absent token becomes the text "null", which is passed on unchanged.
                    var fcmToken = "${it.get("fcmToken")}"

                    // pass data for chat logs
                    itemView.findViewById<LinearLayout>(R.id.openMessagesLog).setOnClickListener {
                        val intent = Intent(it.context, MessageLogsActivity::class.java)
                        intent.putExtra("displayName", displayName)
                        intent.putExtra("senderID", message.senderID)
                        intent.putExtra("senderImage", avatar)
                        intent.putExtra("senderFCMToken", fcmToken)
                        // Needed because context may not be an Activity, and starting an activity
                        // from such a context requires a new task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }

                    itemView.findViewById<ImageView>(R.id.messageList_profPic).setOnClickListener {
                        val intent = Intent(it.context, MessageLogsActivity::class.java)
                        intent.putExtra("displayName", displayName)
                        intent.putExtra("senderID", message.senderID)
                        intent.putExtra("senderImage", avatar)
                        intent.putExtra("senderFCMToken", fcmToken)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }

                    var firebaseAuth = FirebaseAuth.getInstance()
                    // Requires a signed-in user; with none, the !! throws before the options
                    // listener is set.
                    var myUserID = firebaseAuth.currentUser!!.uid

                    itemView.findViewById<ImageView>(R.id.btn_message_item_opt).setOnClickListener { v ->
                        val popupMenu = PopupMenu(itemView.context, v)

                        // inflate menu
                        popupMenu.inflate(R.menu.otheritem_menu)

                        popupMenu.setOnMenuItemClickListener {
                            // Items are matched by title, and every click returns true, so other
                            // items are consumed without action.
                            if(it.title == "Delete"){
                                // delete their conversations
                                db.collection("messages")
                                    .whereArrayContainsAny("users", listOf(message.senderID, myUserID))
                                    .get()
                                    .addOnSuccessListener {
                                        for(doc in it){
                                            val userList = doc.get("users") as List<String>

                                            // Keeps only documents whose reference is one party
                                            // and whose users list holds the other, e.g. reference
                                            // is me and users contains the sender, or the reverse.
                                            if(("${doc.get("reference")}" == myUserID && userList.contains(message.senderID)) ||
                                                ("${doc.get("reference")}" == message.senderID && userList.contains(myUserID))){
                                                // Deletes are issued without waiting, so the toast
                                                // appears before they finish and even when nothing
                                                // matched.
                                                db.collection("messages").document(doc.id).delete()
                                            }
                                        }

                                        Toast.makeText(context, "Deleted messages", Toast.LENGTH_SHORT).show()
                                    }
                            }
                            true
                        }

                        popupMenu.show()
                    }

                }

            // check if message is null
            if(message.peekMessage == "null"){
                itemView.findViewById<TextView>(R.id.messageList_messagePeek).apply {
                    visibility = View.GONE
                }
            }else{
                itemView.findViewById<TextView>(R.id.messageList_messagePeek).apply {
                    visibility = View.VISIBLE
                    text = message.peekMessage
                }
            }
        }
    }
}
