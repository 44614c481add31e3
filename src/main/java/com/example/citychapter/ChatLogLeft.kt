package com.example.citychapter

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.firebase.storage.FirebaseStorage
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class ChatLogLeft(val message: String, val displayPicture: String, val type: String): Item<GroupieViewHolder>(){
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.tag = this
        viewHolder.itemView.findViewById<TextView>(R.id.message_left).text = message
        // A recycled view may come from ChatLogLeftA, which hides the avatar.
        viewHolder.itemView.findViewById<ImageView>(R.id.messageDP_left).visibility = View.VISIBLE
        // Only "help" messages are recoloured; other types get the layout's default colours back,
        // as a recycled view may still carry a help message's colours.
        if(type == "help"){
            viewHolder.itemView.findViewById<TextView>(R.id.message_left).setBackgroundColor(viewHolder.itemView.findViewById<TextView>(R.id.message_left).context.resources.getColor(R.color.colorPrimaryDarkNegative))
            viewHolder.itemView.findViewById<TextView>(R.id.message_left).setTextColor(Color.WHITE)
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.message_left).setBackgroundColor(viewHolder.itemView.findViewById<TextView>(R.id.message_left).context.resources.getColor(R.color.colorMonotone2))
            viewHolder.itemView.findViewById<TextView>(R.id.message_left).setTextColor(Color.parseColor("#212121"))
        }

        // getReferenceFromUrl throws IllegalArgumentException when displayPicture is not a
        // Firebase Storage URL, so such values fall back to loading the string directly with
        // Glide.
        try {
            var ref = FirebaseStorage.getInstance().getReferenceFromUrl(displayPicture)
            // The download URL arrives asynchronously; if the view has been rebound to another
            // message by then, the image is dropped.
            ref.downloadUrl.addOnSuccessListener {
                if (viewHolder.itemView.tag != this@ChatLogLeft) return@addOnSuccessListener
                Glide.with(viewHolder.itemView.context).load(it).into(viewHolder.itemView.findViewById<ImageView>(R.id.messageDP_left))
            }
        }catch (e: IllegalArgumentException){
            Log.e("MESSAGES", e.toString())
            Glide.with(viewHolder.itemView.context).load(displayPicture).into(viewHolder.itemView.findViewById<ImageView>(R.id.messageDP_left))
        }
    }

    override fun getLayout(): Int {
        return R.layout.message_log_left
    }
}
