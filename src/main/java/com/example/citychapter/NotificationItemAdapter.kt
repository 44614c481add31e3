/*
 * Binds a list of NotificationItemModel to rows showing avatar, title and peek. Each avatar is
 * resolved in one of three ways. A value getReferenceFromUrl accepts is turned into a download URL
 * and loaded asynchronously. A value it rejects is handed to Glide unchanged. The text "null"
 * shows the placeholder drawable.
 */
package com.example.citychapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.storage.FirebaseStorage

/**
 * Shows one row per notification: the sender's avatar, the title and the peek.
 */
class NotificationItemAdapter(
    var context: Context,
    var items: List<NotificationItemModel>
): RecyclerView.Adapter<NotificationItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind(notification: NotificationItemModel){
            val avatar = itemView.findViewById<ImageView>(R.id.notification_item_avatar)

            // The string "null" marks a missing avatar, so the placeholder is shown instead.
            if(notification.profPic != "null"){
                try {
                    // Glide runs only on success, so if the download URL lookup fails, nothing is
                    // loaded into this row's avatar.
                    FirebaseStorage.getInstance().getReferenceFromUrl(notification.profPic).downloadUrl.addOnSuccessListener {
                        Glide.with(context).load(it).into(avatar)
                    }
                } catch (e: IllegalArgumentException){
                    // Not a Firebase Storage URL, load it directly
                    Log.e("NOTIFICATIONADAPTER", e.toString())
                    // The raw profPic string is passed to Glide unchanged.
                    Glide.with(context).load(notification.profPic).into(avatar)
                }
            } else {
                Glide.with(context).load(R.drawable.placeholder).into(avatar)
            }

            itemView.findViewById<TextView>(R.id.txt_item_notification_title).text = notification.title
            itemView.findViewById<TextView>(R.id.txt_item_notification_peek).text = notification.peek
        }
    }

}
