package com.example.citychapter

import android.graphics.Color
import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class ChatLogRight(val message: String, val type: String): Item<GroupieViewHolder>(){
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.message_right).text = message
        // "help" messages get white text on black; other types get the layout's background back,
        // as a recycled view may still carry a help message's black.
        if(type == "help"){
            viewHolder.itemView.findViewById<TextView>(R.id.message_right).setBackgroundColor(Color.BLACK)
            viewHolder.itemView.findViewById<TextView>(R.id.message_right).setTextColor(Color.WHITE)
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.message_right).setBackgroundColor(viewHolder.itemView.context.resources.getColor(R.color.colorPrimary))
        }
    }

    override fun getLayout(): Int {
        return R.layout.message_log_right
    }
}
