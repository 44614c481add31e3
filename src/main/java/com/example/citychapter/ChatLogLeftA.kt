package com.example.citychapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * Left-side message without a picture: hides the avatar so the bubble uses the same layout as
 * ChatLogLeft.
 */
class ChatLogLeftA(val message: String): Item<GroupieViewHolder>(){
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.message_left).text = message
        // GONE rather than INVISIBLE so the avatar takes no space.
        viewHolder.itemView.findViewById<ImageView>(R.id.messageDP_left).visibility = View.GONE
    }

    override fun getLayout(): Int {
        return R.layout.message_log_left
    }
}
