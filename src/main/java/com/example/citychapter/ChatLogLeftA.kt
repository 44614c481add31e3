/*
 * Binds a left-side chat message with no avatar, using the same layout as ChatLogLeft. It hides
 * the picture and restores the default bubble colours, so a recycled view keeps none of a previous
 * item's state.
 */
package com.example.citychapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class ChatLogLeftA(val message: String): Item<GroupieViewHolder>(){
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // ChatLogLeft's delayed avatar load compares this tag with its own item, so after this
        // rebind it skips loading into this view.
        viewHolder.itemView.tag = this
        viewHolder.itemView.findViewById<TextView>(R.id.message_left).text = message
        viewHolder.itemView.findViewById<ImageView>(R.id.messageDP_left).visibility = View.GONE
        // The layout's default colours, as a recycled view may still carry a help message's.
        viewHolder.itemView.findViewById<TextView>(R.id.message_left).setBackgroundColor(viewHolder.itemView.context.resources.getColor(R.color.colorMonotone2))
        viewHolder.itemView.findViewById<TextView>(R.id.message_left).setTextColor(Color.parseColor("#212121"))
    }

    override fun getLayout(): Int {
        return R.layout.message_log_left
    }
}
