package com.example.citychapter

import android.graphics.Color
import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class ChatLogRight(val message: String, val type: String): Item<GroupieViewHolder>(){
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.message_right).text = message
        // "help" messages get white text on black; other types leave the colours as they are in
        // the layout.
        if(type == "help"){
            viewHolder.itemView.findViewById<TextView>(R.id.message_right).setBackgroundColor(Color.BLACK)
            viewHolder.itemView.findViewById<TextView>(R.id.message_right).setTextColor(Color.WHITE)
        }
    }

    override fun getLayout(): Int {
        return R.layout.message_log_right
    }
}
