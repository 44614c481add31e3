package com.example.citychapter

import android.graphics.Color
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.firebase.storage.FirebaseStorage
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class ChatLogLeft(val message: String, val displayPicture: String, val type: String): Item<GroupieViewHolder>(){
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.message_left).text = message
        // Only "help" messages are recoloured; other types keep the layout's default colours,
        // which a recycled view may not restore.
        if(type == "help"){
            viewHolder.itemView.findViewById<TextView>(R.id.message_left).setBackgroundColor(viewHolder.itemView.findViewById<TextView>(R.id.message_left).context.resources.getColor(R.color.colorPrimaryDarkNegative))
            viewHolder.itemView.findViewById<TextView>(R.id.message_left).setTextColor(Color.WHITE)
        }

        // getReferenceFromUrl throws IllegalArgumentException when displayPicture is not a
        // Firebase Storage URL, so such values fall back to loading the string directly with
        // Glide.
        try {
            var ref = FirebaseStorage.getInstance().getReferenceFromUrl(displayPicture)
            // The download URL arrives asynchronously; if the view is recycled before then, the
            // image may land in another row's ImageView.
            ref.downloadUrl.addOnSuccessListener {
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
